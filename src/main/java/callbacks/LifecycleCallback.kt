/*
 * A callback that is told when something starts and when it stops.
 */
package callbacks

interface LifecycleCallback {
    fun onStart()

    fun onStop()
}

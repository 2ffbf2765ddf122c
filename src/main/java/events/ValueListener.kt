/*
 * Has a single method, so a lambda can receive any value.
 */
package events

fun interface ValueListener {
    fun onValue(value: Any?)
}

/*
 * A callback that is told when writing a crash log failed.
 */
package logs

interface CrashLogCallback {
    fun onWriteFailed()
}

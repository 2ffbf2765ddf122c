/*
 * Records that an ad session started or finished; neither flag ever resets.
 */
package ads

class AdSession {
    var isStarted = false
        private set
    var isFinished = false
        private set

    fun start() {
        isStarted = true
    }

    fun finish() {
        isFinished = true
    }
}

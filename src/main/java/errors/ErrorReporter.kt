/*
 * Logs the code, message and details together as one error-level log line.
 */
package errors

import android.util.Log

object ErrorReporter {
    fun report(code: String, message: String, details: Any?) {
        Log.e("ErrorReporter", "$code: $message $details")
    }
}

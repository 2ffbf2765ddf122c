package common

import app.bridge.TaggedHandler
import http.ApiCallback
import http.ApiResponse
import http.ExecutorCall

/** Delivers arg to the callback for the handler's ExecutorCall: kind 2 a response, 3 a failure. */
class CallbackRunnable(
    private val handler: TaggedHandler,
    private val callback: ApiCallback,
    private val arg: Any?,
    private val kind: Int,
) : Runnable {
    override fun run() {
        // secondary must already hold the ExecutorCall, or this cast throws.
        val call = handler.secondary as ExecutorCall
        // Any kind other than 2 is a failure, so arg must then be a Throwable.
        if (kind == 2) callback.onResponse(call, arg as ApiResponse) else callback.onFailure(call, arg as Throwable)
    }
}

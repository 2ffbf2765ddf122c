package http

import okhttp3.Response
import java.lang.reflect.Type
import java.util.concurrent.Executor

interface ApiCall

class ApiResponse(val code: Int, val body: Any?)

interface ApiCallback {
    fun onResponse(call: ApiCall, response: ApiResponse)

    fun onFailure(call: ApiCall, th: Throwable)
}

/** A call whose response body the converter turns into the response's value. */
class HttpCall(private val converter: (String) -> Any?) : ApiCall {
    /**
     * A null body throws; string() reads the whole body and can be read only once.
     */
    fun parseResponse(response: Response) = ApiResponse(response.code, converter(response.body!!.string()))
}

/** A call whose callbacks run on callbackExecutor. */
class ExecutorCall(val callbackExecutor: Executor, val delegate: HttpCall) : ApiCall

interface ResponseAdapter {
    fun adapt(call: HttpCall): Any?

    fun responseType(): Type
}

object HttpUtils {
    fun rethrowIfFatal(t: Throwable) {
        // Fatal JVM errors are rethrown; any other Throwable returns for the caller to handle.
        if (t is VirtualMachineError || t is ThreadDeath || t is LinkageError) throw t
    }
}

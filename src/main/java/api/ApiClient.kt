package api

import okhttp3.Response
import java.nio.charset.Charset

class ApiResult(val body: String)

interface ResultCallback {
    fun onResult(result: ApiResult?)

    fun onError(t: Throwable)
}

/** config is the charset response bodies are read in. */
class ApiClient(val config: Charset) {
    companion object {
        /** Reads the body of a successful response; throws on any other. */
        fun parse(response: Response, config: Charset): ApiResult {
            // A response is successful for codes 200 to 299; any other throws
            // IllegalStateException naming the code.
            check(response.isSuccessful) { "HTTP ${response.code}" }
            // A null body throws here; bytes() reads the whole body into memory.
            return ApiResult(String(response.body!!.bytes(), config))
        }
    }
}

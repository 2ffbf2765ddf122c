/*
 * Provides argument checks whose message fills in the template's first %s, addition that throws on
 * overflow, and forwarding of native URIs to OmidBridge.
 */
package shared

import android.net.Uri
import measurement.OmidBridge

object Arguments {
    fun checkArgument(expression: Boolean, template: String, arg: Any?) {
        require(expression) { template.replaceFirst("%s", "$arg") }
    }
}

object SharedOps {
    fun checkedAdd(a: Int, b: Int): Int = Math.addExact(a, b)

    fun handleNativeUri(uri: Uri) = OmidBridge.handleCommand(uri)
}

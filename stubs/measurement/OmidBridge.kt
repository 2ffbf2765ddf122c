// Stand-in for the Open Measurement SDK's native bridge: takes the omid-native commands of ad web views.
package measurement

import android.net.Uri

object OmidBridge {
    /** Handles each command; the host app sets it. */
    var commandHandler: (Uri) -> Unit = {}

    fun handleCommand(uri: Uri) = commandHandler(uri)
}

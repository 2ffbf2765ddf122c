package toast

import android.widget.Toast
import app.bridge.TaggedHandler

/** Clears the handler's toast once it is hidden. */
class ToastCallback(private val handler: TaggedHandler) : Toast.Callback() {
    override fun onToastHidden() {
        // Clearing it lets TaggedAction's null check skip a hidden toast.
        handler.secondary = null
    }
}

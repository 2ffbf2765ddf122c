package app.bridge

import android.widget.Toast

/** Runs a TaggedHandler action on the thread it is posted to; kind 13 shows the handler's toast. */
class TaggedAction(private val handler: TaggedHandler, private val kind: Int) : Runnable {
    override fun run() {
        // Any other kind does nothing, and a null toast is skipped.
        if (kind == 13) (handler.secondary as Toast?)?.show()
    }
}

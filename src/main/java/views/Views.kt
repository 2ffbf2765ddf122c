package views

import android.content.Context
import android.os.Handler
import android.widget.FrameLayout

class BannerView(context: Context) : FrameLayout(context)

class OverlayView(context: Context) : FrameLayout(context)

fun interface BannerAction {
    fun run()
}

fun interface OverlayAction {
    fun run()
}

object MainThread {
    /** Runs the runnable on the context's main looper. */
    fun run(context: Context, runnable: Runnable) {
        // Posts instead of running in place, so the runnable runs later even when called on the
        // main thread.
        Handler(context.mainLooper).post(runnable)
    }
}

/** A size in percent of a view's own size. */
class SizeSpec(val widthPercentage: Int, val heightPercentage: Int)

class ViewEvent(val name: String)

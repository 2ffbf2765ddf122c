package render

import android.os.Handler
import android.os.Looper
import app.runner.DispatchRunnable
import media.FrameSize
import player.Player

class RendererHost(val renderer: Any)

class FrameRenderer(val events: RenderEventDispatcher)

/** Where renderer events go: to the player. */
class RenderListener(val player: Player)

/** Delivers a renderer's events to its listener on the main looper. */
class RenderEventDispatcher(val listener: RenderListener) {
    private val handler = Handler(Looper.getMainLooper())

    fun onSizeChanged(size: FrameSize?) {
        // Posted rather than run inline, so the listener sees the size only when the main looper
        // next runs.
        handler.post(DispatchRunnable(2, this, size))
    }
}

// A caller's use of the library: a few jobs of each of the three files, with what they give back.
// Robolectric is the Android host here, so it runs through its JUnit runner: mvn -B test -Dtest=Example
package example

import android.widget.Toast
import app.bridge.TaggedHandler
import app.runner.DispatchRunnable
import app.util.CommonUtils
import bitstream.BitReader
import channel.ChannelCall
import common.ValueHolder
import executors.TaskFuture
import media.FrameSize
import metadata.EventMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import player.FrameSizeEvent
import player.Player
import plugin.ReplyResult
import render.FrameRenderer
import render.RenderEventDispatcher
import render.RenderListener
import render.RendererHost
import java.util.concurrent.Callable

/**
 * Robolectric's runner supplies Android classes such as Toast, Handler and Looper on the plain
 * JVM.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // CommonUtils: parts 31, 255 and 7 of widths 5, 8 and 16.
        val reader = BitReader(byteArrayOf(0xFF.toByte(), 0xF8.toByte(), 0x00, 0x38))
        // The bits split as 11111, 11111111 and 0000000000000111 across bytes FF F8 00 38.
        println("readVarLengthCode: " + CommonUtils.readVarLengthCode(reader, 5, 8, 16))
        // The first is Int.MIN_VALUE; the second is one past Int.MAX_VALUE.
        println("parseIntOrNull: " + listOf("-2147483648", "2147483648").map { CommonUtils.parseIntOrNull(it) })
        println("cornerRadiusToString: " + CommonUtils.cornerRadiusToString(0x3f80000040000000))
        val colors = CommonUtils.parseGradientColors("linear-gradient(90deg, #ff0000 0%, #0000ff 100%)")
        // Each color prints as eight zero-padded hex digits.
        println("parseGradientColors: " + colors.map { "#%08x".format(it) })

        // DispatchRunnable: a callable into a future, and a frame size from a renderer to its player.
        val future = TaskFuture()
        DispatchRunnable(9, Callable { 6 * 7 }, ValueHolder(future)).run()
        // get() waits until the future is completed, so the run above must complete it first.
        println("kind 9 future: " + future.get())
        val player = Player()
        player.listeners.listeners.add { code, event ->
            val size = (event as FrameSizeEvent).size!!
            println("kind 1 -> 2 event $code: ${size.width}x${size.height}")
        }
        val host = RendererHost(FrameRenderer(RenderEventDispatcher(RenderListener(player))))
        DispatchRunnable(1, host, FrameSize(1280, 720)).run()
        // The size was posted to the main looper; Robolectric runs posted work only when it is
        // idled here.
        ShadowLooper.idleMainLooper()

        // TaggedHandler: the toast channel, and an event message's encoding.
        val reply = object : ReplyResult {
            override fun success(result: Any?) = println("showToast replied: $result")

            override fun notImplemented() = println("not implemented")
        }
        val toasts = TaggedHandler(0, RuntimeEnvironment.getApplication(), null)
        toasts.onMethodCall(ChannelCall("showToast", mapOf("msg" to "Hello", "length" to "long")), reply)
        // ShadowToast records each shown toast, so the latest one's duration and text can be read
        // back.
        val long = ShadowToast.getLatestToast().duration == Toast.LENGTH_LONG
        println("toast shown: ${ShadowToast.getTextOfLatestToast()} (long: $long)")
        val bytes = TaggedHandler(23).encode(EventMessage("urn:x", "1", 5000, 7, byteArrayOf(1, 2)))
        println("encode: " + bytes.joinToString(" ") { "%02x".format(it) })
    }
}

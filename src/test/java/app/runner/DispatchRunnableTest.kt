/*
 * Exercises DispatchRunnable, whose integer kind, or a constructor without one, picks what run
 * does with its target and argument: resetting registries, forwarding renderer events, deleting
 * apps, filling deferred values, applying thread settings, completing futures, sizing layouts,
 * posting UI work, updating jobs and state, sending channel messages and calling into ad SDK
 * classes. Most kinds act at once on the test thread. The UI, frame size and state cases post to
 * the main looper, so those tests call idle before asserting. Each test pairs one kind with the
 * smallest target that shows its effect.
 */
package app.runner

import analytics.AnalyticsEvent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkInfo.DetailedState
import android.os.*
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import appcore.*
import audio.AudioHelper
import callbacks.EventCallback
import channel.Messenger
import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.impl.adview.a_2
import com.applovin.impl.n2_2
import com.applovin.impl.sdk.nativeAd.AppLovinNativeAdImpl
import com.applovin.impl.sdk.nativeAd.b_2
import com.applovin.mediation.adapters.AppLovinAdapterAdViewListener
import com.applovin.sdk.AppLovinAd
import com.google.android.gms.tasks.TaskCompletionSource
import common.ValueHolder
import deferred.*
import executors.*
import inject.ValueProvider
import jobs.*
import media.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import player.*
import render.*
import source.PeriodId
import state.StateHolder
import tasks.UiTask
import util.*
import views.*
import webview.*
import java.nio.ByteBuffer
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    private val app = RuntimeEnvironment.getApplication()

    // Builds and runs at once on the test thread.
    private fun run(kind: Int, target: Any?, arg: Any?) = DispatchRunnable(kind, target, arg).run()

    // Drains the work that some kinds post to the main looper.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun registryReset() {
        val registry = InstanceRegistry()
        registry.held[1] = "view"
        InstanceRegistry.instances += registry
        val reset = TaskCompletionSource<Any?>()
        // Kind 0 resets the registry, drops it from the static list and completes the source with
        // null.
        run(0, registry, reset)
        assertTrue(registry.held.isEmpty() && InstanceRegistry.instances.isEmpty())
        assertTrue(reset.task.isSuccessful && reset.task.result == null)
        val error = IllegalStateException()
        val failed = TaskCompletionSource<Any?>()
        // A throwing reset must not escape run; the same exception ends up in the task.
        run(0, object : InstanceRegistry() { override fun reset() = throw error }, failed)
        assertSame(error, failed.task.exception)
    }

    @Test
    fun frameSize() {
        val player = Player()
        val seen = ArrayList<Any?>()
        player.listeners.listeners.add { code, event ->
            seen.addAll(listOf(code, (event as FrameSizeEvent).size, player.frameSize))
        }
        val size = FrameSize(640, 480)
        // Kind 1 sends the frame size through the renderer and dispatcher chain to the player.
        run(1, RendererHost(FrameRenderer(RenderEventDispatcher(RenderListener(player)))), size)
        idle()
        // Listener code 25 with the size, and the player's frameSize already updated when the
        // listener runs.
        assertEquals(listOf(25, size, size), seen)
    }

    @Test
    fun trackFormatAndDecoderStats() {
        val player = Player()
        val periods = player.analytics.periods
        // Distinct playing and reading periods show which one each event is reported against.
        periods.playingPeriod = PeriodId(1)
        periods.readingPeriod = PeriodId(2)
        val seen = ArrayList<Any?>()
        player.analytics.listeners.add { time, code, event ->
            seen.addAll(listOf(time.periodId, code, event!!::class, player.trackFormat))
        }
        val dispatcher = RenderEventDispatcher(RenderListener(player))
        val format = TrackFormat("video/avc")
        // Without a kind, the three-argument constructor reports a format change: code 1017
        // against the playing period.
        DispatchRunnable(dispatcher, format, ReuseEvaluation(0)).run()
        // Kind 4 reports decoder stats as code 1020 against the reading period.
        run(4, dispatcher, DecoderStats())
        // The format is still set while the stats listener runs and cleared after, so kind 4
        // clears it only after notifying.
        assertNull(player.trackFormat)
        val expected = listOf(periods.playingPeriod, 1017, AnalyticsEvent::class, format)
        assertEquals(expected + listOf(periods.readingPeriod, 1020, StatsEvent::class, format), seen)
    }

    @Test
    fun deleteNamedApp() {
        AppInstance.initialize(app, AppOptions("key"), "named")
        val deleted = TaskCompletionSource<Any?>()
        // Kind 5 deletes the app with this name and completes the task.
        run(5, "named", deleted)
        assertTrue(deleted.task.isSuccessful)
        assertThrows(IllegalStateException::class.java) { AppInstance.getInstance("named") }
        val unknown = TaskCompletionSource<Any?>()
        run(5, "unknown", unknown)
        // An unknown name fails the task instead of throwing from run.
        assertTrue(unknown.task.exception is IllegalStateException)
    }

    @Test
    fun deferredValue() {
        var handed: ValueProvider? = null
        val deferred = DeferredValue { handed = it }
        val provider = ValueProvider { "v" }
        // Kind 6 hands the provider to the deferred value's callback.
        run(6, deferred, provider)
        assertSame(provider, handed)
        // A second provider for the same deferred value throws.
        assertThrows(IllegalStateException::class.java) { run(6, deferred, provider) }
    }

    @Test
    fun lazySet() {
        val set = LazyValueSet()
        run(7, set, ValueProvider { "a" })
        // Kind 7 adds the provider; get resolves it to "a".
        assertEquals(setOf("a"), set.get())
        run(7, set, ValueProvider { "b" })
        // A later provider adds to the earlier value.
        assertEquals(setOf("a", "b"), set.values)
    }

    @Test
    fun threadSettings() {
        val policy = StrictMode.ThreadPolicy.Builder().detectAll().build()
        var seen = ""
        // Kind 8 applies the priority and StrictMode thread policy before running the runnable,
        // which reads both back.
        run(8, ThreadSettings(Process.THREAD_PRIORITY_BACKGROUND, policy), Runnable {
            seen = "${Process.getThreadPriority(Process.myTid())} ${StrictMode.getThreadPolicy()}"
        })
        // Restores the lax policy so the detectAll policy does not reach later tests on this
        // thread.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX)
        assertEquals("${Process.THREAD_PRIORITY_BACKGROUND} $policy", seen)
    }

    @Test
    fun callableToFuture() {
        val future = TaskFuture()
        // Kind 9 runs the callable and completes the future held in the ValueHolder.
        run(9, Callable { 42 }, ValueHolder(future))
        assertEquals(42, future.get())
        val failed = TaskFuture()
        val error = Exception()
        run(9, Callable { throw error }, ValueHolder(failed))
        // A throwing callable fails the future; get wraps the same exception as its cause.
        assertSame(error, assertThrows(ExecutionException::class.java) { failed.get() }.cause)
    }

    @Test
    fun relativeLayoutSize() {
        val layout = RelativeLayout(app)
        layout.layout(0, 0, 200, 100)
        // Kind 10 sizes the layout by percent of its own laid-out size: 50% of 200 wide is 100,
        // and 30% of 100 high is 30.
        run(10, layout, SizeSpec(50, 30))
        val params = layout.layoutParams as RelativeLayout.LayoutParams
        // The vertical centering rule is set to -1, RelativeLayout's value for a set rule.
        assertEquals(listOf(100, 30, -1), params.run { listOf(width, height, rules[RelativeLayout.CENTER_VERTICAL]) })
    }

    @Test
    fun uiTasksOnMainThread() {
        val ran = ArrayList<String>()
        run(11, OverlayView(app), UiTask(OverlayAction { ran += "task" }, 8))
        run(12, OverlayView(app), OverlayAction { ran += "overlay" })
        run(13, BannerView(app), BannerAction { ran += "banner" })
        // Kinds 11 to 13 only post to the main thread, so nothing has run yet.
        assertTrue(ran.isEmpty())
        idle()
        // They run in posting order once the looper is drained.
        assertEquals(listOf("task", "overlay", "banner"), ran)
    }

    @Test
    fun eventCallback() {
        val seen = ArrayList<ViewEvent?>()
        val event = ViewEvent("click")
        // The two-argument form calls the callback with the event at once.
        DispatchRunnable(EventCallback { seen += it }, event).run()
        assertEquals(listOf(event), seen)
    }

    @Test
    fun jobState() {
        val seen = ArrayList<JobState?>()
        lateinit var job: Job
        job = Job { seen += job.state }
        val state = JobState({ seen += job.state }, null, null)
        run(15, job, state)
        // The job's own callback sees null, then the state is set and the state's callback sees
        // it, so kind 15 notifies before assigning.
        assertEquals(listOf(null, state), seen)
    }

    @Test
    fun jobTracker() {
        val tracker = JobTracker()
        val told = ArrayList<String>()
        val earlier = Job { told += "earlier" }
        // RUNNING and DONE results with keys "r" and "d" decide how kind 16 treats each job.
        val running = Job { told += "running" }.apply { state = JobState({}, ValueHolder(JobResult.RUNNING), "r") }
        val done = Job {}.apply { state = JobState({}, ValueHolder(JobResult.DONE), "d") }
        tracker.activeJobs += earlier
        tracker.pendingJobs += listOf(running, done)
        tracker.jobsByKey += mapOf("r" to running, "d" to done)
        run(16, tracker, running)
        // The running job's callback runs, then the already active earlier job's callback.
        assertEquals(listOf("running", "earlier"), told)
        run(16, tracker, done)
        assertEquals(setOf(earlier, running, done), tracker.activeJobs)
        assertTrue(tracker.pendingJobs.isEmpty())
        // After both runs all jobs are active, none are pending, and only the DONE job's key is
        // kept.
        assertEquals(setOf("d"), tracker.jobsByKey.keys)
    }

    @Test
    fun scriptChannelMessage() {
        val sent = ArrayList<Any?>()
        val registrar = Registrar(object : Messenger {
            override fun send(channel: String, message: ByteBuffer?) {
                sent.addAll(listOf(channel, message))
            }
        })
        val channel = ScriptChannel(ScriptChannelApi(registrar))
        // Kind 17 with a channel that is not in the registrar's instance tracker.
        run(17, channel, "lost")
        assertTrue(sent.isEmpty())
        // Nothing is sent; an error starting "missing-instance-error" is logged under
        // "ErrorReporter".
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").single().msg.startsWith("missing-instance-error"))
        // Once the tracker holds the channel, the message goes out.
        registrar.instanceManager.addInstance(channel)
        run(17, channel, "hi")
        val name = "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage"
        // Sent on a fixed channel name with the codec's encoding of the channel and the text.
        assertEquals(listOf(name, registrar.getCodec().encodeMessage(listOf(channel, "hi"))), sent)
    }

    @Test
    fun audioManager() {
        val latch = Latch()
        // Kind 18 takes a context and a latch.
        run(18, app, latch)
        assertSame(app.getSystemService(AudioManager::class.java), AudioHelper.audioManager)
        // It stores the AudioManager before run returns and opens the latch, so block returns
        // true.
        assertTrue(latch.block(1))
    }

    @Test
    fun stateUpdate() {
        val holder = StateHolder(HandlerDispatcher(Handler(Looper.getMainLooper())))
        val told = ArrayList<Any?>()
        holder.listeners.add { told += it }
        holder.state = 1
        // Kind 19 applies the updater to the current state: 1 becomes 2.
        run(19, holder, StateUpdater { it as Int + 1 })
        idle()
        // The listener hears 2 only after the looper is drained, since the holder notifies through
        // a main-thread handler.
        assertEquals(listOf(2, 2), listOf(holder.state) + told)
    }

    @Test
    fun networkType() {
        // An inline executor, so updates land by the time idle returns.
        val observer = NetworkTypeObserver(Executor { it.run() })
        // Kind 20 registers the observer for connectivity broadcasts on the given context.
        run(20, observer, app)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val types = listOf(ConnectivityManager.TYPE_WIFI, null, ConnectivityManager.TYPE_ETHERNET).map { type ->
            val info = type?.let { ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, it, 0, true, true) }
            connectivity.setActiveNetworkInfo(info)
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            idle()
            observer.networkType
        }
        // Traced per broadcast: Wi-Fi gives 2, no active network gives 1, and Ethernet gives 7.
        assertEquals(listOf(2, 1, 7), types)
    }

    @Test
    fun adSdkCalls() {
        val activity = AppLovinFullscreenActivity()
        val view = a_2()
        val native = b_2()
        val listener = AppLovinAdapterAdViewListener()
        val ad = AppLovinAd()
        val event = MotionEvent.obtain(0, 0, 0, 0f, 0f, 0)
        val args = listOf(5L, n2_2(), event, WebView(app), ad, AppLovinNativeAdImpl(), ad)
        // Targets are paired with args by index; the same ad is given twice to check two different
        // targets.
        val targets = listOf(activity, activity, view, view, view, native, listener)
        // Kinds 22 to 27, then the else branch.
        targets.forEachIndexed { i, target -> run(if (i < 6) 22 + i else 29, target, args[i]) }
        val kept = listOf(activity.lastC, activity.lastA, view.lastA, view.lastT, view.lastP, native.lastE, listener.lastA)
        // Each target keeps what it was given, so list equality proves each kind reached the right
        // target and member with the exact argument.
        assertEquals(args, kept)
    }

    @Test
    fun imageBitmap() {
        val view = ImageView(app)
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        // Kind 28 sets the bitmap on the view.
        run(28, view, bitmap)
        // The drawable must wrap the same bitmap object, not a copy.
        assertSame(bitmap, (view.drawable as BitmapDrawable).bitmap)
    }
}

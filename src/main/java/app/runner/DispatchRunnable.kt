/*
 * Runs one small deferred action chosen by an integer kind, casting the untyped target and arg to
 * whatever that kind expects. A caller builds an instance from a kind, a target and an argument,
 * then hands it to any executor, handler or thread; run() switches on the kind and returns after a
 * single branch. The branches complete task sources or futures, forward video size, format and
 * decoder stats to a player's listeners and analytics, update job and state holders, resize or
 * post UI work, bridge a WebView script channel, and classify the active network. If the kind and
 * the target do not match, run() throws at the cast, and any kind not listed falls through to the
 * final branch.
 */
package app.runner

import analytics.AnalyticsEvent
import android.content.Context
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Process
import android.os.StrictMode
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import appcore.AppInstance
import audio.AudioHelper
import callbacks.EventCallback
import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.impl.adview.a_2
import com.applovin.impl.n2_2
import com.applovin.impl.sdk.nativeAd.AppLovinNativeAdImpl
import com.applovin.impl.sdk.nativeAd.b_2
import com.applovin.impl.sdk.utils.ImageViewUtils
import com.applovin.mediation.adapters.AppLovinAdapterAdViewListener
import com.applovin.sdk.AppLovinAd
import com.google.android.gms.tasks.TaskCompletionSource
import common.ValueHolder
import concurrent.ResultFuture
import deferred.DeferredValue
import deferred.LazyValueSet
import errors.ErrorReporter
import executors.TaskFuture
import executors.ThreadSettings
import helpers.Lists
import inject.ValueProvider
import jobs.Job
import jobs.JobResult
import jobs.JobState
import jobs.JobTracker
import media.FrameSize
import media.TrackFormat
import messaging.MessageChannel
import player.DecoderStats
import player.FrameSizeEvent
import player.ReuseEvaluation
import player.StateUpdater
import player.StatsEvent
import receivers.NetworkReceiver
import render.FrameRenderer
import render.RenderEventDispatcher
import render.RendererHost
import state.StateHolder
import tasks.UiTask
import util.Latch
import util.NetworkTypeObserver
import util.NotifyTask
import util.TelephonyListener
import views.BannerAction
import views.BannerView
import views.MainThread
import views.OverlayAction
import views.OverlayView
import views.SizeSpec
import views.ViewEvent
import webview.ReplyHandler
import webview.ScriptChannel
import java.util.HashSet
import java.util.concurrent.Callable

/**
 * kind selects the branch in run(); target and arg are stored untyped and must match what that
 * branch casts them to, so the kind alone fixes each pairing, not the type system.
 */
class DispatchRunnable(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val arg: Any?,
) : Runnable {

    /**
     * Shortcut for kind 3, with the dispatcher as target and the format as arg.
     */
    constructor(dispatcher: RenderEventDispatcher, format: TrackFormat?, evaluation: ReuseEvaluation?) : this(3, dispatcher, format)

    /**
     * Shortcut for kind 14, which calls the callback with the event.
     */
    constructor(callback: EventCallback, event: ViewEvent?) : this(14, callback, event)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Each branch ends in return, so one call runs one action.
        when (kind) {
            0 -> {
                val source = arg as TaskCompletionSource<Any?>
                val registry = target as InstanceRegistry
                try {
                    // The registry is reset before the shared static instance map is cleared; an
                    // exception from either step fails the task source instead of escaping run().
                    registry.reset()
                    InstanceRegistry.instances.clear()
                    source.setResult(null)
                } catch (e: Exception) {
                    source.setException(e)
                }
                return
            }

            1 -> {
                ((target as RendererHost).renderer as FrameRenderer).events.onSizeChanged(arg as FrameSize?)
                return
            }

            2 -> {
                val dispatcher = target as RenderEventDispatcher
                val player = dispatcher.listener.player
                val size = arg as FrameSize?
                player.frameSize = size
                val event = FrameSizeEvent(size)
                player.listeners.sendEvent(25, event)
                return
            }

            3 -> {
                val dispatcher = target as RenderEventDispatcher
                val player = dispatcher.listener.player
                // Stores the format, which may be null, then sends analytics event 1017 stamped
                // with the current event time.
                player.trackFormat = arg as TrackFormat?
                val hub = player.analytics
                hub.send(hub.currentEventTime(), 1017, AnalyticsEvent(9))
                return
            }

            4 -> {
                val dispatcher = target as RenderEventDispatcher
                val stats = arg as DecoderStats
                // Acquires the stats' lock before they are reported.
                synchronized(stats) {}
                val listener = dispatcher.listener
                val player = listener.player
                val hub = player.analytics
                // Unlike kind 3, the event time is taken for the period now being read rather than
                // for the current time.
                val eventTime = hub.eventTimeFor(hub.periods.readingPeriod)
                hub.send(eventTime, 1020, StatsEvent(eventTime, stats, 6))
                // Clears the stored format after reporting, so a later kind 3 must set it again.
                player.trackFormat = null
                return
            }

            5 -> {
                val name = target as String?
                val source = arg as TaskCompletionSource<Any?>
                try {
                    // A failed lookup lands in the outer catch and fails the source.
                    val app = AppInstance.getInstance(name)
                    try {
                        // An IllegalStateException from delete is swallowed, so the source still
                        // completes with null.
                        app.delete()
                    } catch (e: IllegalStateException) {
                        // ignored
                    }
                    source.setResult(null)
                } catch (e: Exception) {
                    source.setException(e)
                }
                return
            }

            6 -> {
                val deferred = target as DeferredValue
                val provider = arg as ValueProvider
                // Any delegate other than EMPTY means a provider was already set, so a second call
                // throws before anything changes.
                if (deferred.delegate !== DeferredValue.EMPTY) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                // Under the lock the waiting handler is taken and cleared and the provider is
                // installed, so the handler is invoked outside the lock.
                val handler = synchronized(deferred) {
                    val current = deferred.handler
                    deferred.handler = null
                    deferred.delegate = provider
                    current
                }
                // Hands the provider to the waiting handler; throws a NullPointerException if none waits.
                handler!!.invoke(provider)
                return
            }

            7 -> {
                val lazySet = target as LazyValueSet
                val provider = arg as ValueProvider
                synchronized(lazySet) {
                    val values = lazySet.values
                    // A null values set means the lazy set is not yet resolved, so the provider is
                    // queued in pending; once the set is resolved, the provider is read at once
                    // and its value added.
                    if (values == null) {
                        lazySet.pending.add(provider)
                    } else {
                        values.add(provider.get())
                    }
                }
                return
            }

            8 -> {
                val settings = target as ThreadSettings
                // The priority and the StrictMode policy apply to the current thread and stay in
                // effect on it after the wrapped runnable returns.
                Process.setThreadPriority(settings.priority)
                val policy = settings.threadPolicy
                // A null policy leaves the thread's existing StrictMode policy unchanged.
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                (arg as Runnable).run()
                return
            }

            9 -> {
                val callable = target as Callable<*>
                // The holder's value must be a TaskFuture; it receives either the callable's
                // result or any Exception the callable threw.
                val future: ResultFuture = (arg as ValueHolder).value as TaskFuture
                try {
                    future.set(callable.call())
                } catch (e: Exception) {
                    future.setException(e)
                }
                return
            }

            10 -> {
                target as RelativeLayout
                val spec = arg as SizeSpec
                val width = spec.widthPercentage
                // Each side is a percentage of the layout's own current size, using integer
                // division: a 333 by 600 view with 50 and 80 percent gets 166 by 480. Because the
                // current size is the base, running this twice with 50 percent halves the width
                // again.
                val layoutParams =
                    RelativeLayout.LayoutParams(target.width * width / 100, target.height * spec.heightPercentage / 100)
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                target.layoutParams = layoutParams
                target.requestLayout()
                return
            }

            11 -> {
                // Kinds 11 to 13 only wrap their argument in a UiTask with a distinct code and
                // pass it to MainThread.run with the view's context; the work itself happens
                // inside that task.
                val task = arg as UiTask
                val wrapped = UiTask(task, 7)
                MainThread.run((target as OverlayView).context, wrapped)
                return
            }

            12 -> {
                val action = arg as OverlayAction
                val wrapped = UiTask(action, 8)
                MainThread.run((target as OverlayView).context, wrapped)
                return
            }

            13 -> {
                val action = arg as BannerAction
                val wrapped = UiTask(action, 9)
                MainThread.run((target as BannerView).context, wrapped)
                return
            }

            14 -> {
                (target as EventCallback).invoke(arg as ViewEvent?)
                return
            }

            15 -> {
                val job = target as Job
                val state = arg as JobState
                // The state's action runs before the state is stored, so if the action throws, the
                // job keeps its old state and onStateChanged is not called.
                state.action.run()
                job.state = state
                job.onStateChanged.run()
                return
            }

            16 -> {
                val tracker = target as JobTracker
                val job = arg as Job
                synchronized(tracker) {
                    val active = tracker.activeJobs
                    // The snapshot is copied before this job is added, so the loop below notifies
                    // only jobs that were already active.
                    val snapshot = HashSet<Job>(active)
                    tracker.pendingJobs.remove(job)
                    tracker.activeJobs.add(job)
                    val state = job.state
                    val result = state?.result
                    // The key mapping is dropped when the job has no state, no result, or a result
                    // that is not done; a job with a finished result keeps its key.
                    if (state == null || result == null || !(result.value as JobResult).isDone()) {
                        if (job.state?.key() != null) {
                            val jobsByKey = tracker.jobsByKey
                            jobsByKey.remove(job.state?.key())
                        }
                    }
                    // The job itself is notified first, then each previously active job, all while
                    // the tracker's lock is held.
                    tracker.notifyJob(job)
                    for (other in snapshot) {
                        tracker.notifyJob(other)
                    }
                }
                return
            }

            17 -> {
                val reply = ReplyHandler(0)
                val channel = target as ScriptChannel
                val api = channel.api
                val message = arg as String
                val registrar = api.registrar
                // If the channel is not registered with the instance manager, the failure is only
                // reported and nothing is sent over the messenger.
                if (!registrar.instanceManager.containsInstance(channel)) {
                    ErrorReporter.report(
                        "missing-instance-error",
                        "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                        "",
                    )
                } else {
                    val codec = registrar.getCodec()
                    val messenger = registrar.messenger
                    // The messenger and the codec come from the registrar; the payload is a list
                    // holding the channel instance and the message string, and the reply goes to
                    // the callback task.
                    MessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                        codec,
                        null,
                        23,
                    ).send(Lists.of(channel, message), CallbackTask(reply, 21))
                }
                return
            }

            18 -> {
                // The audio manager is cached before the latch opens, so threads waiting on the
                // latch see it set; a null service result is stored as null.
                AudioHelper.audioManager = (target as Context).getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                (arg as Latch).open()
                return
            }

            19 -> {
                val holder = target as StateHolder
                val current = holder.state
                // The updater receives the current state, and its result replaces that state
                // whether or not anyone is notified.
                val updated = (arg as StateUpdater).apply(current)
                holder.state = updated
                val task = NotifyTask(holder, updated, 1)
                val dispatcher = holder.dispatcher
                // The notification is posted only while the dispatcher's looper thread is alive;
                // after that thread dies, the state still changes but no notification is posted.
                if (dispatcher.handler.looper.thread.isAlive) {
                    dispatcher.post(task)
                }
                return
            }

            20 -> {
                val observer = target as NetworkTypeObserver
                // Registers a new receiver tied to the observer for connectivity-change broadcasts
                // on the given context.
                val intentFilter = IntentFilter()
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                val receiver = NetworkReceiver(observer, 1)
                (arg as Context).registerReceiver(receiver, intentFilter)
                return
            }

            21 -> {
                // The receiver's owner must be the observer; the context supplies both system
                // services used below.
                val observer = (target as NetworkReceiver).owner as NetworkTypeObserver
                val context = arg as Context
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                val type = networkType(connectivityManager)
                // Below API 31, or for any type other than 5, the computed type is reported
                // directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || type != 5) {
                    observer.updateNetworkType(type)
                    return
                }
                try {
                    // On API 31 and later a type of 5 is not reported here; instead a
                    // TelephonyListener for the observer is registered on the observer's executor
                    // and then unregistered. A RuntimeException from these calls reports 5.
                    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    val listener = TelephonyListener(observer)
                    val executor = observer.executor
                    telephonyManager.registerTelephonyCallback(executor, listener)
                    telephonyManager.unregisterTelephonyCallback(listener)
                } catch (e: RuntimeException) {
                    observer.updateNetworkType(5)
                }
                return
            }

            22 -> {
                // Kinds 22 to 28 and the final branch only forward target and arg to static
                // helpers, casting arg to the type each helper takes.
                target as AppLovinFullscreenActivity
                AppLovinFullscreenActivity.c(target, arg as Long?)
                return
            }

            23 -> {
                target as AppLovinFullscreenActivity
                AppLovinFullscreenActivity.a(target, arg as n2_2?)
                return
            }

            24 -> {
                target as a_2
                a_2.a(target, arg as MotionEvent?)
                return
            }

            25 -> {
                target as a_2
                a_2.t(target, arg as WebView?)
                return
            }

            26 -> {
                target as a_2
                a_2.p(target, arg as AppLovinAd?)
                return
            }

            27 -> {
                target as b_2
                b_2.e(target, arg as AppLovinNativeAdImpl?)
                return
            }

            28 -> {
                ImageViewUtils.b(target as ImageView?, arg as Bitmap?)
                return
            }

            else -> {
                // Any kind above 28 or below 0 ends here and needs an
                // AppLovinAdapterAdViewListener target.
                target as AppLovinAdapterAdViewListener
                AppLovinAdapterAdViewListener.a(target, arg as AppLovinAd?)
                return
            }
        }
    }

    // Maps the active network to a network type code; a missing manager or permission yields 0.
    private fun networkType(connectivityManager: ConnectivityManager?): Int {
        // For example, a connected Wi-Fi network gives 2, a connected mobile network on LTE gives
        // 5, and no active network gives 1.
        if (connectivityManager == null) {
            return 0
        }
        val activeNetworkInfo = try {
            connectivityManager.activeNetworkInfo
        } catch (e: SecurityException) {
            return 0
        } ?: return 1
        // A null active network and a disconnected one both give 1.
        if (!activeNetworkInfo.isConnected) {
            return 1
        }
        val type = activeNetworkInfo.type
        return if (type != ConnectivityManager.TYPE_MOBILE) {
            if (type != ConnectivityManager.TYPE_WIFI) {
                // DUN and HIPRI take the subtype mapping, the same as TYPE_MOBILE.
                if (type != ConnectivityManager.TYPE_MOBILE_DUN && type != ConnectivityManager.TYPE_MOBILE_HIPRI) {
                    if (type == ConnectivityManager.TYPE_WIMAX) {
                        // TYPE_ETHERNET yields 7; other unlisted types yield 8.
                        5
                    } else if (type != ConnectivityManager.TYPE_ETHERNET) {
                        8
                    } else {
                        7
                    }
                } else {
                    mobileNetworkType(activeNetworkInfo.subtype)
                }
            } else {
                2
            }
        } else {
            mobileNetworkType(activeNetworkInfo.subtype)
        }
    }

    // Mobile types map by subtype: GPRS and EDGE give 3, the other 3G-era subtypes give 4, LTE
    // gives 5, IWLAN gives 2, and NR gives 9 only on API 29 or later.
    private fun mobileNetworkType(subtype: Int): Int {
        // Subtypes not listed, unknown included, give 6; NR below API 29 gives 0.
        return when (subtype) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE -> 3
            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_IDEN,
            TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> 4
            TelephonyManager.NETWORK_TYPE_LTE -> 5
            TelephonyManager.NETWORK_TYPE_IWLAN -> 2
            TelephonyManager.NETWORK_TYPE_NR -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 9 else 0
            else -> 6
        }
    }
}

package player

import android.os.SystemClock
import media.FrameSize
import media.TrackFormat
import source.PeriodId

/** What the renderers report to: the current frame size and format, listeners and analytics. */
class Player {
    var frameSize: FrameSize? = null
    var trackFormat: TrackFormat? = null
    val listeners = ListenerSet()
    val analytics = AnalyticsHub()
}

/** Tells each listener of an event with its code. */
class ListenerSet {
    /**
     * Adding a listener while sendEvent runs throws ConcurrentModificationException.
     */
    val listeners = ArrayList<(Int, Any?) -> Unit>()

    /**
     * Listeners run in the order added, on the caller's thread; one that throws stops the rest.
     */
    fun sendEvent(code: Int, event: Any?) = listeners.forEach { it(code, event) }
}

class PeriodQueue {
    var playingPeriod: PeriodId? = null
    var readingPeriod: PeriodId? = null
}

class EventTime(val realtimeMs: Long, val periodId: PeriodId?)

/** Sends analytics events, each with the time and period it happened at, to its listeners. */
class AnalyticsHub {
    val periods = PeriodQueue()
    val listeners = ArrayList<(EventTime, Int, Any?) -> Unit>()

    /**
     * Stamped with the playing period, not the reading one.
     */
    fun currentEventTime() = eventTimeFor(periods.playingPeriod)

    /**
     * elapsedRealtime counts from boot, including deep sleep, so wall-clock changes do not move
     * it.
     */
    fun eventTimeFor(periodId: PeriodId?) = EventTime(SystemClock.elapsedRealtime(), periodId)

    fun send(eventTime: EventTime, code: Int, event: Any?) = listeners.forEach { it(eventTime, code, event) }
}

class FrameSizeEvent(val size: FrameSize?)

class DecoderStats

class ReuseEvaluation(val result: Int)

class StatsEvent(val eventTime: EventTime, val stats: DecoderStats, val kind: Int)

/** Makes a new state from the current one. */
class StateUpdater(private val update: (Any?) -> Any?) {
    fun apply(state: Any?) = update(state)
}

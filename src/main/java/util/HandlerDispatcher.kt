package util

import android.os.ConditionVariable
import android.os.Handler
import state.StateHolder

class HandlerDispatcher(val handler: Handler) {
    /**
     * Returns false if the handler's looper is quitting, and the task then never runs.
     */
    fun post(task: Runnable) = handler.post(task)
}

/** Tells the holder's listeners of a state. */
class NotifyTask(val holder: StateHolder, val state: Any?, val kind: Int) : Runnable {
    /**
     * Listeners run on whichever thread runs this task.
     */
    override fun run() = holder.listeners.forEach { it(state) }
}

/** A gate: waiters block() until it is opened. */
class Latch : ConditionVariable()

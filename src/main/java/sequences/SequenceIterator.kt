/*
 * Turns a suspending block into a lazy iterator. hasNext resumes the block until yield stores a
 * value and suspends, or until the block ends and resumeWith marks the iterator done.
 */
package sequences

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/** Runs its block up to each yield only when the next value is asked for. */
class SequenceIterator : Iterator<Any?>, Continuation<Unit> {
    /**
     * Must hold the block's starting continuation before the first call to hasNext.
     */
    var nextStep: Continuation<Unit>? = null
    private var nextValue: Any? = null
    private var ready = false
    private var done = false

    override val context = EmptyCoroutineContext

    override fun hasNext(): Boolean {
        // Runs the block further only when no value is waiting and the block has not ended.
        if (!ready && !done) nextStep!!.resumeWith(Result.success(Unit))
        return ready
    }

    override fun next(): Any? {
        if (!hasNext()) throw NoSuchElementException()
        ready = false
        return nextValue
    }

    suspend fun yield(value: Any?) {
        nextValue = value
        ready = true
        suspendCoroutineUninterceptedOrReturn<Unit> {
            nextStep = it
            COROUTINE_SUSPENDED
        }
    }

    override fun resumeWith(result: Result<Unit>) {
        // If the block failed, the failure is rethrown here to the caller of hasNext.
        result.getOrThrow()
        done = true
    }
}

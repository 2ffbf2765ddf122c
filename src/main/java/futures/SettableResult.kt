package futures

import java.util.concurrent.CompletableFuture

/** A future that its producer completes once, with a value or an exception. */
open class SettableResult : CompletableFuture<Any?>() {
    /**
     * Only the first set or setException wins; later calls return false.
     */
    fun set(value: Any?): Boolean = complete(value)

    fun setException(throwable: Throwable): Boolean = completeExceptionally(throwable)
}

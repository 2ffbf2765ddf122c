/*
 * Pairs a completer with a future whose Future calls all go to one SettableResult.
 */
package futures

import java.util.concurrent.Future

fun interface CompleterSource {
    fun attachCompleter(completer: FutureCompleter): Any?
}

class FutureCompleter {
    lateinit var cancellationFuture: SettableResult
    lateinit var future: CompleterFuture
    var tag: Any? = null

    /**
     * future must be assigned first, or this lateinit read throws.
     */
    fun set(value: Any?): Boolean = future.delegate.set(value)
}

class CompleterFuture(val completer: FutureCompleter, val delegate: SettableResult = SettableResult()) : Future<Any?> by delegate

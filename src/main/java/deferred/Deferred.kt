package deferred

import inject.ValueProvider

/** A provider given later: the handler waits for it, delegate holds it once given (EMPTY until then). */
class DeferredValue(var handler: ((ValueProvider) -> Unit)?) {
    /**
     * Until a provider is assigned, readers get EMPTY, which always gives null.
     */
    var delegate = EMPTY

    companion object {
        val EMPTY = ValueProvider { null }
    }
}

/** The values of providers; providers given before the values are made wait in pending. */
class LazyValueSet {
    var values: MutableSet<Any?>? = null
        private set
    val pending = HashSet<ValueProvider>()

    /** Makes the values from the pending providers on first use. */
    @Synchronized
    fun get(): Set<Any?> = values ?: pending.mapTo(HashSet()) { it.get() }.also {
        values = it
        pending.clear()
    }
}

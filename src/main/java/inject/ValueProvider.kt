package inject

/** Gives the value of the function it was made with each time it is asked. */
class ValueProvider(private val supply: () -> Any?) {
    /**
     * Calls supply on every get; nothing is cached.
     */
    fun get() = supply()
}

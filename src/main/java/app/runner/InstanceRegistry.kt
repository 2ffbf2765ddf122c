package app.runner

/** Keeps instances by id until it is reset. */
open class InstanceRegistry {
    val held = HashMap<Long, Any>()

    /**
     * Empties held but leaves this registry in the shared instances list.
     */
    open fun reset() = held.clear()

    companion object {
        /** The registries in use, shared. */
        val instances = ArrayList<InstanceRegistry>()
    }
}

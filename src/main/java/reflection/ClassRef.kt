package reflection

interface ClassRef {
    fun a(): Class<*>
}

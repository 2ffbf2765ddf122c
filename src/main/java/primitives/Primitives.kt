package primitives

object DigitTable {
    /** Each ASCII character's digit value in radix 36 (0-9, then letters), or -1. */
    val digits = ByteArray(128) { Character.digit(it, 36).toByte() }
}

/** A list view of array[start until end]. */
class IntListView(val array: IntArray, val start: Int, val end: Int) : AbstractList<Int>() {
    override val size: Int get() = end - start

    override fun get(index: Int): Int = array[start + index]
}

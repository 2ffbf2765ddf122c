package collection

/** An array list over content that doubles content when full. */
class GrowableArray<T>(var content: Array<T?>) {
    var size = 0

    fun add(item: T) {
        // Full at 4 slots, the next add copies into 8.
        if (size == content.size) content = content.copyOf(size * 2)
        content[size++] = item
    }
}

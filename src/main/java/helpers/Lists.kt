/*
 * Copies the vararg items into a read-only list; null items are allowed.
 */
package helpers

object Lists {
    fun of(vararg items: Any?): List<Any?> = items.toList()
}

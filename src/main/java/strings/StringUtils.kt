/*
 * Joins two strings; when b is null, the text "null" is appended.
 */
package strings

object StringUtils {
    fun concat(a: String, b: String?) = a + b
}

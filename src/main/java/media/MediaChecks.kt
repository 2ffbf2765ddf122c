/*
 * Throws IllegalArgumentException when the given condition is false.
 */
package media

object MediaChecks {
    fun checkArgument(expression: Boolean) {
        require(expression)
    }
}

/*
 * A mutable box for any value, so callers can pass it along and replace it.
 */
package common

class ValueHolder(var value: Any?)

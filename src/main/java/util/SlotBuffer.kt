/*
 * Holds a fixed-size array of nullable slots, all starting as null.
 */
package util

class SlotBuffer(size: Int) {
    val slots = arrayOfNulls<Any?>(size)
}

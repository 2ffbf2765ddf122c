/*
 * Reads bit fields most significant bit first from a byte array, moving one bit cursor forward.
 */
package bitstream

/** Reads the bits of bytes, most significant bit first. */
class BitReader(private val bytes: ByteArray) {
    private var position = 0

    fun bitsLeft(): Int = bytes.size * 8 - position

    fun readBits(n: Int): Int {
        var value = 0
        repeat(n) {
            // Takes byte position/8 and bit 7-(position%8); for example, five reads of 0xFF give
            // 31.
            value = (value shl 1) or ((bytes[position shr 3].toInt() shr (7 - (position and 7))) and 1)
            position++
        }
        return value
    }

    fun readBit(): Boolean = readBits(1) == 1

    fun skipBits(n: Int) {
        position += n
    }

    fun skipBit() = skipBits(1)
}

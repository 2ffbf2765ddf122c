package errors

import android.graphics.Bitmap

/** An error shown as a QR code: bitmap is its image, toString() the error text it carries. */
class BLErrorQr(private val text: String, val bitmap: Bitmap) {
    /**
     * Gives the error text rather than the bitmap, so it logs readably.
     */
    override fun toString(): String = text
}

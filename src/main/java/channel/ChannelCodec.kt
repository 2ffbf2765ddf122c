package channel

import java.nio.ByteBuffer

/** Encodes channel messages and reply envelopes as UTF-8 text of their values. */
open class ChannelCodec {
    /**
     * null encodes as the text "null", in UTF-8.
     */
    fun encodeMessage(message: Any?): ByteBuffer = ByteBuffer.wrap(message.toString().toByteArray())

    /**
     * A success is a one-element list: 5 encodes as the text [5].
     */
    fun encodeSuccessEnvelope(result: Any?): ByteBuffer = encodeMessage(listOf(result))

    fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer =
        encodeMessage(listOf(code, message, details))
}

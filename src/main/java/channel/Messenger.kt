package channel

import java.nio.ByteBuffer

/** The host's side of the channels: takes an encoded message for a named channel. */
interface Messenger {
    /**
     * message may be null, so implementers must accept that.
     */
    fun send(channel: String, message: ByteBuffer?)
}

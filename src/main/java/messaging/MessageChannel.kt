package messaging

import app.runner.CallbackTask
import channel.ChannelCodec
import channel.Messenger

/** A named channel on the host's messenger, whose messages its codec encodes. */
class MessageChannel(
    val messenger: Messenger,
    val name: String,
    val codec: ChannelCodec,
    val taskQueue: Any?,
    val flags: Int,
) {
    // The host's Messenger takes no reply callback, so reply is not called.
    fun send(message: Any?, reply: CallbackTask?) = messenger.send(name, codec.encodeMessage(message))
}

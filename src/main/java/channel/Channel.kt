package channel

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class ChannelCall(val method: String, val arguments: Map<String, Any?>) {
    /**
     * A missing key and a null value both give null.
     */
    fun argument(key: String) = arguments[key]
}

/** How a call is answered; plugin.ReplyResult gives the replies. */
interface ChannelResult

interface CallHandler {
    fun onMethodCall(call: ChannelCall, result: ChannelResult)
}

class ChannelEndpoint(val messenger: Messenger, val name: String, val codec: ChannelCodec)

/** An event stream's sink: owner.second holds the active sink, owner.third its endpoint. */
class StreamSink(val owner: Triple<*, AtomicReference<*>, ChannelEndpoint>) {
    val closed = AtomicBoolean(false)

    fun success(event: Any?) {
        // Drops the event once closed, or once another sink has replaced this one in owner.second.
        if (closed.get() || owner.second.get() !== this) return
        val endpoint = owner.third
        // Each event goes out as a success envelope on the endpoint's channel.
        endpoint.messenger.send(endpoint.name, endpoint.codec.encodeSuccessEnvelope(event))
    }
}

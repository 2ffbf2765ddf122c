package webview

import channel.ChannelCodec
import channel.Messenger

/** A web view's JavaScript channel; its api sends what the page posts to the host. */
class ScriptChannel(val api: ScriptChannelApi)

class ScriptChannelApi(val registrar: Registrar)

/** What the channels share: the host's messenger, the codec and the instances the host knows. */
class Registrar(val messenger: Messenger) {
    /**
     * A hash set, so adding the same instance twice keeps one entry and lookups go by equals and
     * hashCode.
     */
    val instanceManager = InstanceTracker()
    /**
     * One codec per registrar, so every caller of getCodec shares it.
     */
    private val codec = ChannelCodec()

    fun getCodec() = codec
}

class InstanceTracker {
    private val instances = HashSet<Any>()

    /**
     * Returns false when the instance was already present.
     */
    fun addInstance(instance: Any) = instances.add(instance)

    fun containsInstance(instance: Any) = instance in instances
}

/** A reply callback for a channel message; kind tells which. */
class ReplyHandler(val kind: Int)

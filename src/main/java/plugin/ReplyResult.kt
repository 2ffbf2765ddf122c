/*
 * The replies a channel call can get: success with a result, or not implemented.
 */
package plugin

import channel.ChannelResult

interface ReplyResult : ChannelResult {
    fun success(result: Any?)

    fun notImplemented()
}

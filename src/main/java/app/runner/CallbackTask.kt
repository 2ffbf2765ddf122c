package app.runner

import webview.ReplyHandler

/** The reply callback a channel message is sent with; kind tells which reply it is. */
class CallbackTask(val reply: ReplyHandler, val kind: Int)

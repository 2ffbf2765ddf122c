package video

import channel.StreamSink

/** Where a video player's events go. */
class VideoEventQueue(val sink: StreamSink)

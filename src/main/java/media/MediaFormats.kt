/*
 * Plain holders for a frame's width and height and a track's optional MIME type.
 */
package media

class FrameSize(val width: Int, val height: Int)

class TrackFormat(val mimeType: String?)

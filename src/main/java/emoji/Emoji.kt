package emoji

import android.text.Spannable

class EmojiInfo(val flags: Int)

class EmojiSpan(val info: EmojiInfo)

/** The text emoji spans are put on. */
class EmojiSpannable(val text: Spannable) {
    /**
     * start and end must lie within the text, or the Spannable throws.
     */
    fun setSpan(span: Any, start: Int, end: Int, flags: Int) = text.setSpan(span, start, end, flags)
}

/** Visits each emoji of a text (from start to end); getResult gives what the visits made. */
interface SpanVisitor {
    /**
     * Return value and result are defined by each implementer.
     */
    fun handleEmoji(sequence: CharSequence, start: Int, end: Int, info: EmojiInfo): Boolean

    fun getResult(): Any?
}

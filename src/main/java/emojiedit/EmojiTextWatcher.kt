package emojiedit

import android.icu.lang.UCharacter
import android.icu.lang.UProperty
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import app.bridge.TaggedHandler
import emoji.EmojiInfo

/** The editable factory all emoji EditTexts share. */
class EmojiEditableFactory : Editable.Factory() {
    companion object {
        @JvmField var instance: EmojiEditableFactory? = null
        @JvmField val lock = Any()
        @JvmField var watcherClass: Class<*>? = null
    }
}

/** Hands each emoji code point an edit inserts to a span visitor, which puts an EmojiSpan over it. */
class EmojiTextWatcher(editText: EditText) : TextWatcher {
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // A fresh visitor on each change, so nothing carries over between edits.
        val visitor = TaggedHandler(0, null, null)
        var i = start
        // Scans only the count characters inserted at start.
        while (i < start + count) {
            // Steps by code point, so a surrogate pair counts once: U+1F600 spans 2 chars.
            val c = Character.codePointAt(s, i)
            val n = Character.charCount(c)
            // Only code points with Emoji_Presentation; text-default symbols are passed over.
            if (UCharacter.hasBinaryProperty(c, UProperty.EMOJI_PRESENTATION)) visitor.handleEmoji(s, i, i + n, EmojiInfo(0))
            i += n
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable) {}
}

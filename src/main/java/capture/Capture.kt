package capture

import android.view.translation.TranslationResponseValue
import android.view.translation.ViewTranslationResponse
import platform.SemanticsNodeEntry

/** The semantics nodes of a view tree, by virtual view id. */
class ContentCaptureDelegate(private val nodes: Map<Int, SemanticsNodeEntry>) {
    /**
     * The same map it was made with, not a copy.
     */
    fun currentSemanticsNodes(): Map<Int, SemanticsNodeEntry> = nodes
}

object TranslationHelper {
    fun textValue(response: ViewTranslationResponse): TranslationResponseValue? =
        if ("android:text" in response.keys) response.getValue("android:text") else null
}

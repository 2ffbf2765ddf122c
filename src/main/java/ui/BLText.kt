/*
 * A Compose text composable that hands its text to BasicText, plus formatting to one decimal
 * place.
 */
package ui

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import java.util.Locale

@Composable
fun BLText(text: String, modifier: Modifier = Modifier, style: TextStyle = TextStyle.Default) {
    BasicText(text, modifier, style)
}

/**
 * Locale.ROOT keeps a dot as the decimal separator in every device locale; for example, 3.14159f
 * gives 3.1.
 */
fun formatOneDecimal(value: Float): String = String.format(Locale.ROOT, "%.1f", value)

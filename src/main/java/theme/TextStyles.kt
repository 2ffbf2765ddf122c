/*
 * A shared body text style: the default TextStyle with a 14sp font size.
 */
package theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

object TextStyles {
    val body = TextStyle(fontSize = 14.sp)
}

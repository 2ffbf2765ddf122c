/*
 * Holds one process-wide AudioManager, which stays null until a caller sets it.
 */
package audio

import android.media.AudioManager

object AudioHelper {
    var audioManager: AudioManager? = null
}

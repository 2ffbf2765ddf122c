package util

import android.os.Build

object Platform {
    val description = "${Build.MANUFACTURER} ${Build.MODEL}, API ${Build.VERSION.SDK_INT}"
}

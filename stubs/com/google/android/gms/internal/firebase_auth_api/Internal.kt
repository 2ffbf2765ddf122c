// Stand-in for Firebase Auth's internal helpers: empty check, sign-in failure, client version, config, splitter.
package com.google.android.gms.internal.firebase_auth_api

import android.app.Activity
import android.os.Build

object zzac {
    fun zzc(s: String?) = s.isNullOrEmpty()
}

object zzaer {
    /** Sign-in failed: the activity finishes. */
    fun zzb(activity: Activity, appId: String?) = activity.finish()
}

object zzafc {
    fun zza() = this

    fun zzb() = "Android/" + Build.VERSION.SDK_INT
}

/** The reCAPTCHA config; zza() is its site key. */
class zzahs(private val siteKey: String?) {
    fun zza() = siteKey
}

class zzt(private val separator: Char) {
    fun zza(s: CharSequence) = s.split(separator)

    companion object {
        fun zza(separator: Char) = zzt(separator)
    }
}

// Stand-in for Firebase Auth's internal sign-in activities (reCAPTCHA and generic identity provider).
package com.google.firebase.auth.internal

import android.app.Activity

class RecaptchaActivity : Activity() {
    companion object {
        @JvmField var c: Any? = null
    }
}

class GenericIdpActivity : Activity() {
    companion object {
        @JvmField var c: Any? = null
    }
}

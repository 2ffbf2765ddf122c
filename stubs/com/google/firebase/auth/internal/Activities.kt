// Stand-in for Firebase Auth's internal sign-in activities (reCAPTCHA and generic identity provider).
package com.google.firebase.auth.internal

import android.app.Activity

/**
 * Both activities are empty here, while Firebase's run the reCAPTCHA and identity-provider sign-in
 * flows in a browser tab.
 */
class RecaptchaActivity : Activity()

class GenericIdpActivity : Activity()

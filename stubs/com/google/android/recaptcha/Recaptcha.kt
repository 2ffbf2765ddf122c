// Stand-in for the reCAPTCHA Enterprise SDK: a tasks client per site key, made locally (no network).
package com.google.android.recaptcha

import android.app.Application
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class RecaptchaTasksClient(val siteKey: String)

object Recaptcha {
    /**
     * The task completes at once here, while the real SDK's task completes only after it reaches
     * the reCAPTCHA service.
     */
    fun fetchTaskClient(application: Application, siteKey: String): Task<RecaptchaTasksClient> =
        Tasks.forResult(RecaptchaTasksClient(siteKey))
}

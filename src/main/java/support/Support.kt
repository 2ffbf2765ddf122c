package support

import ads.AdInstance
import appcore.AppInstance
import com.google.android.gms.internal.firebase_auth_api.zzahs
import com.google.android.gms.tasks.Task
import com.google.android.recaptcha.RecaptchaTasksClient
import java.io.File

/** The loaded ads by id; events go to the listener. */
class AdManager(private val listener: (Map<String, Any?>) -> Unit) {
    val ads = HashMap<Int, AdInstance>()

    fun sendEvent(event: Map<String, Any?>) = listener(event)
}

/** Keeps crash files in dir. */
class CrashStore(private val dir: File) {
    fun save(file: File, name: String) {
        // true overwrites an existing file of that name; copyTo throws if the source is missing.
        file.copyTo(File(dir, name), true)
    }
}

/** The app's reCAPTCHA config and a client task per tenant, guarded by lock. */
class RecaptchaClients(val app: AppInstance) {
    /**
     * Hold lock whenever config or clients are read or changed, so they stay consistent with each
     * other.
     */
    val lock = Any()
    var config: zzahs? = null
    val clients = HashMap<String, Task<RecaptchaTasksClient>>()
}

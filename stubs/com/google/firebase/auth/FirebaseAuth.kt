// Stand-in for Firebase Auth: a named app's auth instance (tenant i, auth domain B) and its token exchange e.
package com.google.firebase.auth

import appcore.AppInstance
import auth.AuthRequest
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor(@JvmField val a: AppInstance) {
    @JvmField var i: String? = null
    @JvmField var B: String? = null
    @JvmField val e = AuthApi()

    fun b() = i

    companion object {
        private val instances = HashMap<AppInstance, FirebaseAuth>()

        fun getInstance(app: AppInstance) = synchronized(instances) { instances.getOrPut(app) { FirebaseAuth(app) } }
    }
}

/** The backend: zza's task holds what it was given. */
class AuthApi {
    fun zza(app: AppInstance, request: AuthRequest, token: String): Task<Triple<AppInstance, AuthRequest, String>> =
        Tasks.forResult(Triple(app, request, token))
}

/*
 * Keeps at most one AppInstance per name in a map that is locked on itself. initialize throws if
 * the name is taken, and getInstance throws if the name is absent. delete marks the instance
 * deleted and frees its name, so a later initialize may reuse that name.
 */
package appcore

import android.content.Context

class AppOptions(val apiKey: String?)

/** A named app: one instance per name until it is deleted. */
class AppInstance private constructor(val context: Context, val name: String, val options: AppOptions) {
    private var deleted = false

    fun checkNotDeleted() = check(!deleted) { "AppInstance was deleted" }

    fun delete() {
        synchronized(apps) {
            deleted = true
            apps.remove(name)
        }
    }

    companion object {
        private val apps = HashMap<String?, AppInstance>()

        fun initialize(context: Context, options: AppOptions, name: String): AppInstance = synchronized(apps) {
            check(name !in apps) { "AppInstance $name already exists" }
            AppInstance(context, name, options).also { apps[name] = it }
        }

        fun getInstance(name: String?): AppInstance = synchronized(apps) {
            apps[name] ?: throw IllegalStateException("AppInstance $name doesn't exist")
        }
    }
}

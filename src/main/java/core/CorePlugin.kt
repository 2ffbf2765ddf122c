package core

import appcore.AppOptions

/** The options the host set the plugin up with. */
object CorePlugin {
    var options: AppOptions? = null
}

package tasks

import views.BannerAction
import views.OverlayAction

/** Runs its target: kind 7 a UiTask, 8 an OverlayAction, 9 a BannerAction. */
class UiTask(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            7 -> (target as UiTask).run()
            8 -> (target as OverlayAction).run()
            else -> (target as BannerAction).run()
        }
    }
}

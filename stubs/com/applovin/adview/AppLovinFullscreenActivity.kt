// Stand-in for AppLovin's fullscreen ad activity: its statics keep what they were given (lastC, lastA).
package com.applovin.adview

import android.app.Activity
import com.applovin.impl.n2_2

class AppLovinFullscreenActivity : Activity() {
    var lastC: Long? = null
    var lastA: n2_2? = null

    companion object {
        fun c(activity: AppLovinFullscreenActivity, value: Long?) {
            activity.lastC = value
        }

        fun a(activity: AppLovinFullscreenActivity, value: n2_2?) {
            activity.lastA = value
        }
    }
}

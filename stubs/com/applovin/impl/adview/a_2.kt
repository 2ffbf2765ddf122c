// Stand-in for an AppLovin ad view internal: its statics keep what they were given (lastA, lastT, lastP).
package com.applovin.impl.adview

import android.view.MotionEvent
import android.webkit.WebView
import com.applovin.sdk.AppLovinAd

class a_2 {
    var lastA: MotionEvent? = null
    var lastT: WebView? = null
    var lastP: AppLovinAd? = null

    companion object {
        fun a(target: a_2, event: MotionEvent?) {
            target.lastA = event
        }

        fun t(target: a_2, webView: WebView?) {
            target.lastT = webView
        }

        fun p(target: a_2, ad: AppLovinAd?) {
            target.lastP = ad
        }
    }
}

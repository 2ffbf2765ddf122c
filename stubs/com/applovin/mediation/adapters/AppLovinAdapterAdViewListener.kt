// Stand-in for AppLovin's mediation ad view listener: its static keeps what it was given (lastA).
package com.applovin.mediation.adapters

import com.applovin.sdk.AppLovinAd

class AppLovinAdapterAdViewListener {
    var lastA: AppLovinAd? = null

    companion object {
        fun a(target: AppLovinAdapterAdViewListener, ad: AppLovinAd?) {
            target.lastA = ad
        }
    }
}

// Stand-in for AppLovin's native ad internals: a native ad, and b_2 whose static keeps what it was given (lastE).
package com.applovin.impl.sdk.nativeAd

class AppLovinNativeAdImpl

class b_2 {
    var lastE: AppLovinNativeAdImpl? = null

    companion object {
        fun e(target: b_2, ad: AppLovinNativeAdImpl?) {
            target.lastE = ad
        }
    }
}

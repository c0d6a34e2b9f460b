// Stand-in for Google Mobile Ads' InterstitialAd (ad services are not rebuilt): loading always
// succeeds, and showing reports opened then closed, each posted to the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded: Boolean = false
        private set
    private var isLoading = false

    fun loadAd(request: AdRequest) {
        checkNotNull(adUnitId) { "The ad unit ID must be set on InterstitialAd before loadAd is called." }
        if (isLoaded || isLoading) return
        isLoading = true
        post {
            isLoading = false
            isLoaded = true
            adListener?.onAdLoaded()
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        // No ad appears here, unlike the library, which displays one full-screen.
        post { adListener?.onAdOpened() }
        post { adListener?.onAdClosed() }
    }

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post { action() }
    }
}

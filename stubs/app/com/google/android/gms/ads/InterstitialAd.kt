// Stand-in for Google Mobile Ads' InterstitialAd (ad service, not rebuilt): an ad loads at once
// with no content, and showing it closes it at once.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        adListener?.onAdClosed()
    }
}

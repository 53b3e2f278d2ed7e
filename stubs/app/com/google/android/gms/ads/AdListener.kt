// Stand-in for Google Mobile Ads' AdListener (ad service, not rebuilt).
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
}

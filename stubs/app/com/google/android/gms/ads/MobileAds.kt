// Stand-in for Google Mobile Ads (ad service, not rebuilt): nothing leaves the machine.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, appId: String) {
    }
}

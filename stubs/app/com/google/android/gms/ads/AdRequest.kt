// Stand-in for Google Mobile Ads' AdRequest (ad service, not rebuilt).
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

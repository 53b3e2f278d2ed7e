// Stand-in for the Facebook SDK's login activity (sign-in service, not rebuilt). No Facebook can be
// reached here, so it answers as a cancelled login; a test answers the started intent itself.
package com.facebook

import android.app.Activity
import android.os.Bundle

class FacebookActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}

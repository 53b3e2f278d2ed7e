// Stand-in for Google Sign-In's sign-in activity (sign-in service, not rebuilt). No Google account
// can be reached here, so it answers as a cancelled sign-in; a test answers the started intent itself.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.os.Bundle

class SignInHubActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}

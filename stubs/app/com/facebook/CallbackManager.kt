// Stand-in for the Facebook SDK's CallbackManager (sign-in service, not rebuilt): it hands the
// result of the stand-in login activity to the callback that LoginManager registered.
package com.facebook

import android.content.Intent

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = com.facebook.login.LoginCallbackManager()
    }
}

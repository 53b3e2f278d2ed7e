// Stand-in for the Facebook SDK's LoginManager (sign-in service, not rebuilt): it starts the
// stand-in login activity for result and lets the registered callback decide on its answer.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookActivity
import com.facebook.FacebookCallback
import com.facebook.FacebookException

class LoginManager private constructor() {

    var currentAccessToken: AccessToken? = null
        private set

    /**
     * Permissions go out unchecked, whereas the Facebook SDK throws a FacebookException when a
     * publish or manage permission is passed to this read-permission login.
     */
    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val intent = Intent(activity, FacebookActivity::class.java)
            .putStringArrayListExtra(EXTRA_PERMISSIONS, ArrayList(permissions))
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        (callbackManager as LoginCallbackManager).callback = callback
    }

    fun logOut() {
        currentAccessToken = null
    }

    internal fun finishLogin(resultCode: Int, data: Intent?, callback: FacebookCallback<LoginResult>) {
        val token = data?.getStringExtra(EXTRA_TOKEN)
        when {
            resultCode == Activity.RESULT_CANCELED -> callback.onCancel()
            resultCode == Activity.RESULT_OK && !token.isNullOrEmpty() -> {
                currentAccessToken = AccessToken(token)
                callback.onSuccess(LoginResult(currentAccessToken!!))
            }
            else -> callback.onError(FacebookException("Facebook login failed"))
        }
    }

    companion object {
        const val REQUEST_CODE = 64206
        const val EXTRA_TOKEN = "access_token"
        const val EXTRA_PERMISSIONS = "permissions"
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}

internal class LoginCallbackManager : CallbackManager {
    var callback: FacebookCallback<LoginResult>? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = callback
        if (requestCode != LoginManager.REQUEST_CODE || callback == null) return false
        LoginManager.getInstance().finishLogin(resultCode, data, callback)
        return true
    }
}

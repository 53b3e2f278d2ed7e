// Stand-in for Google Sign-In's GoogleSignIn (sign-in service, not rebuilt): the account is the id
// token that came back with the sign-in activity's result.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    const val EXTRA_ID_TOKEN = "id_token"
    const val EXTRA_SERVER_CLIENT_ID = "server_client_id"

    var signedIn: GoogleSignInAccount? = null
        internal set

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient(activity, options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val idToken = data?.getStringExtra(EXTRA_ID_TOKEN)
        if (idToken.isNullOrEmpty()) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED)))
        }
        val account = GoogleSignInAccount(idToken)
        signedIn = account
        return Tasks.forResult(account)
    }
}

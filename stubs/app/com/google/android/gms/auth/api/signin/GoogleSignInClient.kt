// Stand-in for Google Sign-In's GoogleSignInClient (sign-in service, not rebuilt): its intent starts
// the stand-in sign-in activity.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {

    val signInIntent: Intent
        get() = Intent(context, SignInHubActivity::class.java)
            .putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.serverClientId)

    fun signOut(): Task<Void> {
        GoogleSignIn.signedIn = null
        return Tasks.forResult(null)
    }
}

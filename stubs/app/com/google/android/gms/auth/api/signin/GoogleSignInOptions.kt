// Stand-in for Google Sign-In's GoogleSignInOptions (sign-in service, not rebuilt).
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor(val serverClientId: String?, val requestsEmail: Boolean) {

    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        private var requestsEmail = options.requestsEmail

        fun requestIdToken(serverClientId: String): Builder = apply { this.serverClientId = serverClientId }

        fun requestEmail(): Builder = apply { requestsEmail = true }

        fun build(): GoogleSignInOptions = GoogleSignInOptions(serverClientId, requestsEmail)
    }

    companion object {
        /**
         * This holds no ID or profile request, unlike Google's DEFAULT_SIGN_IN, which requests
         * both.
         */
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

// Stand-in for Google Sign-In's GoogleSignInAccount (sign-in service, not rebuilt).
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount(val idToken: String?)

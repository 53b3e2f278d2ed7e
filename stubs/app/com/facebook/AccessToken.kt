// Stand-in for the Facebook SDK's AccessToken (sign-in service, not rebuilt).
package com.facebook

class AccessToken(val token: String)

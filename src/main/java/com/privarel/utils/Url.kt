package com.privarel.utils

class Url {

    companion object {
        /**
         * Every API route is built from this host at compile time, so changing it moves all of
         * them, but not the image source or store link.
         */
        private const val baseUrl = "https://app-host.example"
        private const val api = "$baseUrl/api"
        const val imagesWebSrc = "https://images.google.com"

        const val register = "$api/register"
        const val login = "$api/login"
        /**
         * The provider name is appended unencoded as the last path segment.
         */
        fun loginSocial(social: String): String { return "$api/login/social/" + social }
        const val passwordReset = "$api/password-reset"

        const val pay = "$api/pay"
        const val user = "$api/user"
        const val plans = "$api/plans"
        const val comment = "$api/comment"
        const val consumeTrial = "$api/trial/consume"

        const val termsOfUse = "$baseUrl/pdf/terminos-de-uso.pdf"
        const val privacyPolicy = "$baseUrl/pdf/politica-de-privacidad.pdf"
        const val provider = "com.privarel.fileprovider"

        const val store = "https://play.google.com/store/apps/details?id=com.privarel"
    }

}

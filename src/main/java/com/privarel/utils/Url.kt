package com.privarel.utils

class Url {

    companion object {
        /**
         * Every API route is built from this host, read once from the system property
         * privarel.api.host (this host when unset), so changing it moves all of them, but not the
         * image source or store link.
         */
        private val baseUrl = System.getProperty("privarel.api.host", "https://app-host.example")
        private val api = "$baseUrl/api"
        const val imagesWebSrc = "https://images.google.com"

        val register = "$api/register"
        val login = "$api/login"
        /**
         * The provider name is appended unencoded as the last path segment.
         */
        fun loginSocial(social: String): String { return "$api/login/social/" + social }
        val passwordReset = "$api/password-reset"

        val pay = "$api/pay"
        val user = "$api/user"
        val plans = "$api/plans"
        val comment = "$api/comment"
        val consumeTrial = "$api/trial/consume"

        val termsOfUse = "$baseUrl/pdf/terminos-de-uso.pdf"
        val privacyPolicy = "$baseUrl/pdf/politica-de-privacidad.pdf"
        const val provider = "com.privarel.fileprovider"

        const val store = "https://play.google.com/store/apps/details?id=com.privarel"
    }

}

package com.privarel.utils

import android.app.Activity

class Constants {

    enum class Result(val value: Int) {
        GALLERY(100),
        GOOGLE_SIGN_IN(101),
        PAYMENT(102),
        OK(Activity.RESULT_OK)
    }

    enum class Extra(val value: String) {
        START_IMG_URI("start_img_uri"),
        FACE_URI("face_uri"),
        BACKGROUND_URI("background_uri"),
        PLAN("plan")
    }

    /**
     * The provider segment of Url.loginSocial.
     */
    enum class Social(val value: String) {
        Facebook("facebook"),
        Google("google")
    }

    /**
     * The ids of the backend's plans, in the order its plans list carries them.
     */
    enum class Plan(val id: Int) {
        Free(1),
        Plus(2),
        Premium(3)
    }

    /**
     * Utils.paymentMethod tries these in declaration order.
     */
    enum class Card(val regEx: String, val method: String) {
        Visa("^4[0-9]{12}(?:[0-9]{3})?$", "visa"),
        Mastercard("^(?:5[1-5][0-9]{2}|222[1-9]|22[3-9][0-9]|2[3-6][0-9]{2}|27[01][0-9]|2720)[0-9]{12}$", "mastercard"),
        Diners("^3(?:0[0-5]|[68][0-9])[0-9]{11}$", "diners"),
        Amex("^3[47][0-9]{13}$", "amex")
    }

}

/*
 * Stateless helpers that convert dp to whole pixels and measure, in degrees within [0, 360), the
 * direction from one point or touch pointer to another. They also label a card number by testing
 * it against card patterns in a fixed order.
 */
package com.privarel.utils

import android.content.Context
import android.view.MotionEvent
import kotlin.math.atan2
import kotlin.math.ceil

class Utils {

    fun pxFromDp(ctx: Context, dp: Int): Int {
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative results, e.g.
        // 3 dp at density 1.5 is 4.5 + 0.5, giving 5.
        return (dp * ctx.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun calculateAngle(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x2.toDouble() - x1
        val dy = y2.toDouble() - y1
        // Passing dx first measures from the +y axis toward +x, e.g. dx 1, dy 0 gives 90; dx -1
        // gives -90, which the next step turns into 270.
        val rad = atan2(dx, dy)
        val deg = Math.toDegrees(rad)
        // Normalize the angle into the [0, 360) range
        val normalizedAngle = deg + (ceil(-deg / 360) * 360)
        return normalizedAngle.toFloat()
    }

    fun calculateAngle(event: MotionEvent): Float {
        // Needs at least two pointers down, since pointer index 1 must exist.
        val dx = event.getX(1).toDouble() - event.getX(0)
        val dy = event.getY(1).toDouble() - event.getY(0)
        val rad = atan2(dx, dy)
        val deg = Math.toDegrees(rad)
        // Normalize the angle into the [0, 360) range
        val normalizedAngle = deg + (ceil(-deg / 360) * 360)
        return normalizedAngle.toFloat()
    }

    fun paymentMethod(cardNumber: String): String {
        // The first matching pattern wins, and a number matching none returns INVALID.
        return when {
            cardNumber.matches(Regex(Constants.Card.Visa.regEx)) -> Constants.Card.Visa.method
            cardNumber.matches(Regex(Constants.Card.Mastercard.regEx)) -> Constants.Card.Mastercard.method
            cardNumber.matches(Regex(Constants.Card.Diners.regEx)) -> Constants.Card.Diners.method
            cardNumber.matches(Regex(Constants.Card.Amex.regEx)) -> Constants.Card.Amex.method
            else -> "INVALID"
        }
    }

}

// Working replacement for androidwm-light (not served by any registry here): the watermark picture
// and its place and size, as fractions of the background.
package com.watermark.androidwm_light.bean

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

class WatermarkImage(context: Context, drawableRes: Int) {
    val image: Bitmap = BitmapFactory.decodeResource(context.resources, drawableRes)
    var positionX = 0.0
        private set
    var positionY = 0.0
        private set
    var size = 0.2
        private set

    fun setPositionX(x: Double): WatermarkImage = apply { positionX = x }

    fun setPositionY(y: Double): WatermarkImage = apply { positionY = y }

    fun setSize(size: Double): WatermarkImage = apply { this.size = size }
}

// Working replacement for androidwm-light (not served by any registry here), written from the
// app's calls: draws the watermark over a copy of the background.
package com.watermark.androidwm_light

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import com.watermark.androidwm_light.bean.WatermarkImage

class WatermarkBuilder private constructor(private val background: Bitmap) {

    private var watermarkImage: WatermarkImage? = null

    fun loadWatermarkImage(image: WatermarkImage): WatermarkBuilder = apply { watermarkImage = image }

    val watermark: Watermark
        get() = Watermark(draw())

    private fun draw(): Bitmap {
        val output = background.copy(Bitmap.Config.ARGB_8888, true)
        val image = watermarkImage ?: return output
        val width = (output.width * image.size).toInt()
        val height = width * image.image.height / image.image.width
        val left = (output.width * image.positionX).toInt()
        val top = (output.height * image.positionY).toInt()
        Canvas(output).drawBitmap(image.image, null, Rect(left, top, left + width, top + height), null)
        return output
    }

    companion object {
        @JvmStatic
        fun create(context: Context, background: Bitmap): WatermarkBuilder = WatermarkBuilder(background)
    }
}

class Watermark(val outputImage: Bitmap)

// Working replacement for androidwm-light (not served by any registry here), written from the
// app's calls: draws the watermark over a copy of the background.
package com.watermark.androidwm_light

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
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
        val visibleWidth = Math.min(width, output.width - left)
        val visibleHeight = Math.min(height, output.height - top)
        if (visibleWidth <= 0 || visibleHeight <= 0) return output
        val mark = IntArray(width * height)
        Bitmap.createScaledBitmap(image.image, width, height, true).getPixels(mark, 0, width, 0, 0, width, height)
        val pixels = IntArray(visibleWidth * visibleHeight)
        output.getPixels(pixels, 0, visibleWidth, left, top, visibleWidth, visibleHeight)
        for (y in 0 until visibleHeight) {
            for (x in 0 until visibleWidth) {
                pixels[y * visibleWidth + x] = blend(mark[y * width + x], pixels[y * visibleWidth + x])
            }
        }
        output.setPixels(pixels, 0, visibleWidth, left, top, visibleWidth, visibleHeight)
        return output
    }

    /** The watermark pixel laid over the background pixel by its alpha. */
    private fun blend(over: Int, under: Int): Int {
        val alpha = Color.alpha(over) / 255f
        fun mix(o: Int, u: Int) = (o * alpha + u * (1 - alpha)).toInt()
        return Color.argb(Math.max(Color.alpha(over), Color.alpha(under)), mix(Color.red(over), Color.red(under)),
            mix(Color.green(over), Color.green(under)), mix(Color.blue(over), Color.blue(under)))
    }

    companion object {
        @JvmStatic
        fun create(context: Context, background: Bitmap): WatermarkBuilder = WatermarkBuilder(background)
    }
}

class Watermark(val outputImage: Bitmap)

/*
 * Draws a bitmap set through setBackgroundImage, centred in the view at its own pixel size and
 * then scaled about the view centre to 90% of the view along one axis. The constructor builds a
 * round-capped white stroke paint, which onDraw also uses as the bitmap paint. The scaling helper
 * stores its factor in the class-level ratio, which onDraw shadows with its own local value.
 */
package com.privarel.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.util.Log
import android.view.View
import com.privarel.utils.PathSerializable
import com.privarel.utils.Utils

class CanvasFadeView(mContext: Context, cropUri: Uri) : View(mContext) {

    var fadePoints = ArrayList<Point>()
    private var previewBitmap: Bitmap? = null
    private var mCanvas: Canvas? = null
    private val mPaint: Paint
    private val fadePaint: Paint
    private var ratio = 1f
    lateinit var fadePath: PathSerializable

    init {
        mPaint = Paint()

        fadePaint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            strokeWidth = Utils().pxFromDp(context, 4).toFloat()
            isAntiAlias = true
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mCanvas = canvas

        if (previewBitmap != null) {
            // A bitmap taller than wide is fitted by height, any other by width; e.g. 500x800 in a
            // 1080x1920 view gives 1920/800 = 2.4, so the 500x800 rect at (290, 560) is scaled by
            // 2.16 about (540, 960) to 1080x1728.
            val ratio: Float
            if (previewBitmap!!.width < previewBitmap!!.height) {
                ratio = height.toFloat() / previewBitmap!!.height.toFloat()
            } else {
                ratio = width.toFloat() / previewBitmap!!.width.toFloat()
            }

            val offsetX = (width - previewBitmap!!.width) / 2
            val offsetY = (height - previewBitmap!!.height) / 2
            canvas.scale(0.9f * ratio, 0.9f * ratio, width / 2f, height / 2f)
            canvas.save()
            canvas.translate(
                width / 2f - previewBitmap!!.width / 2, height / 2f - previewBitmap!!.height / 2
            )
            canvas.restore()
            canvas.drawBitmap(
                previewBitmap!!,
                null,
                Rect(
                    offsetX, offsetY, offsetX + previewBitmap!!.width, offsetY + previewBitmap!!.height
                ),
                fadePaint
            )
        }
    }

    /**
     * Fits the bitmap to the view width when wider than tall, otherwise to the view height,
     * keeping its aspect ratio. It stores source pixels per view pixel in ratio, e.g. 2000x1000
     * into a 1000-wide view gives ratio 2 and 1000x500. With a zero view size the factor is
     * infinite and the scaled size becomes 0, which createScaledBitmap rejects.
     */
    private fun scaleBitmap(bm: Bitmap): Bitmap {
        val width = bm.width
        val height = bm.height
        Log.v("Pictures", "Width and height are $width--$height")
        var finalWidth = width
        var finalHeight = height

        if (width > height) {
            Log.d("amd", "width is more than height")
            ratio = width.toFloat() / this.width
            finalHeight = (finalHeight / ratio).toInt()
            finalWidth = this.width
        } else {
            Log.d("amd", "width is not more than height")
            ratio = finalHeight.toFloat() / this.height
            finalWidth = (finalWidth / ratio).toInt()
            finalHeight = this.height
        }

        Log.v("Pictures", "after scaling Width and height are $finalWidth--$finalHeight")
        return Bitmap.createScaledBitmap(bm, finalWidth, finalHeight, true)
    }

    /**
     * Keeps the bitmap unscaled; all fitting happens at draw time through the canvas scale.
     */
    fun setBackgroundImage(bitmap: Bitmap) {
        previewBitmap = bitmap
        invalidate()
    }
}

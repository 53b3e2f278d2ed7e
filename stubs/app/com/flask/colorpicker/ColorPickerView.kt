// Working replacement for the QuadFlask colour picker (not served by any registry here), written
// from the app's calls: a wheel of colours in density steps; a touch selects the colour under it.
package com.flask.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

class ColorPickerView(context: Context) : View(context) {

    enum class WHEEL_TYPE { FLOWER, CIRCLE }

    var wheelType = WHEEL_TYPE.FLOWER
    var density = 10
    var selectedColor = Color.WHITE
    var onColorSelectedListener: OnColorSelectedListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(size, size)
    }

    /**
     * The colour at ring (0 is the centre, white) and step around the wheel.
     */
    private fun colorAt(ring: Int, step: Int): Int {
        if (ring == 0) return Color.WHITE
        return Color.HSVToColor(floatArrayOf(360f * step / stepsOn(ring), ring.toFloat() / (density - 1), 1f))
    }

    private fun stepsOn(ring: Int) = if (ring == 0) 1 else ring * 6

    private fun ringWidth() = Math.min(width, height) / 2f / density

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val dot = ringWidth() / if (wheelType == WHEEL_TYPE.FLOWER) 1.6f else 2f
        for (ring in 0 until density) {
            for (step in 0 until stepsOn(ring)) {
                val angle = 2 * Math.PI * step / stepsOn(ring)
                paint.color = colorAt(ring, step)
                canvas.drawCircle(cx + (ring * ringWidth() * Math.cos(angle)).toFloat(),
                    cy + (ring * ringWidth() * Math.sin(angle)).toFloat(), dot, paint)
            }
        }
        paint.color = selectedColor
        canvas.drawRect(0f, 0f, ringWidth() * 2, ringWidth() * 2, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only down and up are handled, and each of them calls onColorSelected, whereas the
        // library's picker follows the finger on ACTION_MOVE and calls this listener only on
        // ACTION_UP.
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_DOWN) {
            val dx = event.x - width / 2f
            val dy = event.y - height / 2f
            val ring = Math.min(density - 1, Math.round(Math.hypot(dx.toDouble(), dy.toDouble()) / ringWidth()).toInt())
            var angle = Math.atan2(dy.toDouble(), dx.toDouble())
            if (angle < 0) angle += 2 * Math.PI
            val step = Math.round(angle / (2 * Math.PI) * stepsOn(ring)).toInt() % stepsOn(ring)
            selectedColor = colorAt(ring, step)
            onColorSelectedListener?.onColorSelected(selectedColor)
            invalidate()
        }
        return true
    }
}

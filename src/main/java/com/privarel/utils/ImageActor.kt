package com.privarel.utils

import android.graphics.Bitmap
import android.graphics.Matrix

/**
 * One picture on the editor's canvas: where it is, its drawn size and angle, and the state of the
 * gesture that moves it.
 */
class ImageActor(var x: Float, var y: Float, var bitmap: Bitmap) {

    val ratio: Float = bitmap.width.toFloat() / bitmap.height
    var scaleWidth: Float = bitmap.width.toFloat()
    var scaleHeight: Float = bitmap.height.toFloat()
    val matrix = Matrix()
    var angle = 0f

    var previousX = 0f
    var previousY = 0f
    var previousAngle = 0f
    var previousScaleWidth: Float = scaleWidth
    var previousScaleHeight: Float = scaleHeight

    var isDragging = false
    var isRotating = false
    var shouldDrawContainer = false

    fun setScale(width: Float, height: Float) {
        scaleWidth = width
        scaleHeight = height
    }

}

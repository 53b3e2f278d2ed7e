/*
 * A custom View that composites a movable face image over a background image, both loaded from
 * content URIs, with caption text above and below. onAttachedToWindow loads both bitmaps into
 * ImageActor holders and sets up pinch detection. onTouchEvent changes those actors' position,
 * size and angle and then invalidates. onDraw turns that state into matrices, draws both images,
 * and lays out and draws the two caption TextViews. onDraw stores its canvas in mCanvas, which
 * onTouchEvent reads for bounds, so at least one draw must happen before touches are handled.
 */
package com.privarel.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.exifinterface.media.ExifInterface

import com.privarel.R
import com.privarel.listener.OnPinchListener
import com.privarel.utils.ImageActor
import com.privarel.utils.Utils

@SuppressLint("ViewConstructor")
class CanvasImageEditor(
    context: Context,
    private val faceUri: Uri,
    private val backgroundUri: Uri
) : View(context) {

    /**
     * Both actors are created in onAttachedToWindow, so reattaching reloads the images and resets
     * every position to 0,0.
     */
    private lateinit var faceBitmap: ImageActor
    private lateinit var backgroundBitmap: ImageActor
    /**
     * When true, touches outside the face no longer pan the background; the face lock likewise
     * blocks face drag, rotate and pinch.
     */
    var isBackgroundLocked = false
    var isFaceLocked = false

    /**
     * Holds the canvas from the latest onDraw; touch handling reads its width and height as the
     * panning and scaling bounds.
     */
    private lateinit var mCanvas: Canvas

    private lateinit var mScaleGestureDetector: ScaleGestureDetector
    private val mPinchListener =
        OnPinchListener(context)

    private val mPath = Path()
    private var mPaint = Paint()


    // text props
    var fontSize = 60f
    /**
     * Caption strings are read on every draw, so callers only need to set them and invalidate.
     */
    var topText = ""
    var bottomText = ""

    private val customFont: Typeface? = ResourcesCompat.getFont(context, R.font.impact)

    /**
     * Each TextView sits in its own LinearLayout, which is laid out by hand in
     * updateTopAndBottomText because these views are never added to a window.
     */
    private val layoutTop = LinearLayout(context)
    private val tvTop = TextView(context)
    private val layoutBottom = LinearLayout(context)
    private val tvBottom = TextView(context)
    // text props end

    var faceColor = Color.WHITE
    /**
     * Gets a MULTIPLY colour filter in onDraw whenever faceColor is not white.
     */
    private var facePaint = Paint()

    /**
     * This runs the full draw path, including the green outline if a gesture is active, and leaves
     * mCanvas pointing at this temporary canvas until the next real draw. Bitmap.createBitmap
     * throws if the view has not been laid out and its width or height is zero.
     */
    fun getCanvasAsBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        this.draw(canvas)
        return bitmap
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        faceBitmap = ImageActor(
            0f,
            0f,
            MediaStore.Images.Media.getBitmap(context.contentResolver, faceUri)
        )

        // The background goes through autoRotate so that its EXIF orientation is applied; the face
        // bitmap is used exactly as decoded.
        backgroundBitmap = ImageActor( 0f, 0f, autoRotate())

        mPaint.isAntiAlias = true

        mScaleGestureDetector = ScaleGestureDetector(
            context,
            mPinchListener
        )

        initTopAndBottomText()
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        mCanvas = canvas

        // The background scale is recomputed on every draw. Example with a 1080x1920 view: ratio
        // 0.5 gives 1080/0.5 = 2160 >= 1920, so the size is 1080x2160 and the image can pan
        // vertically. Ratio 0.75 gives 1440 < 1920, so the size is 1440x1920 and the image pans
        // horizontally.
        if (backgroundBitmap.ratio < 1) {
            if (width / backgroundBitmap.ratio >= height) {
                backgroundBitmap.setScale(width.toFloat(), width.toFloat() / backgroundBitmap.ratio)
            } else {
                backgroundBitmap.setScale(height.toFloat() * backgroundBitmap.ratio, height.toFloat())
            }
        } else {
            // When the ratio is 1 or more, the height always matches the view and the width
            // follows from the ratio.
            backgroundBitmap.setScale(height.toFloat() * backgroundBitmap.ratio, height.toFloat())
        }

        backgroundBitmap.matrix.reset()

        // The matrix maps bitmap pixels to the target size; the translate afterwards places it at
        // the actor's offset.
        backgroundBitmap.matrix.postScale(
            backgroundBitmap.scaleWidth / backgroundBitmap.bitmap.width,
            backgroundBitmap.scaleHeight / backgroundBitmap.bitmap.height
        )

        backgroundBitmap.matrix.postTranslate(backgroundBitmap.x, backgroundBitmap.y)
        canvas.drawBitmap(backgroundBitmap.bitmap, backgroundBitmap.matrix, mPaint)

        // draw face
        faceBitmap.matrix.reset()
        faceBitmap.matrix.postScale(
            faceBitmap.scaleWidth / faceBitmap.bitmap.width,
            faceBitmap.scaleHeight / faceBitmap.bitmap.height
        )

        // The face rotates about the centre of its scaled box before it is translated, so it spins
        // around its own centre rather than around the view origin.
        faceBitmap.matrix.postRotate(
            faceBitmap.angle,
            faceBitmap.scaleWidth / 2,
            faceBitmap.scaleHeight / 2
        )
        faceBitmap.matrix.postTranslate(faceBitmap.x, faceBitmap.y)

        // With MULTIPLY, each face pixel is multiplied by faceColor. Clearing the filter for white
        // gives the same result as multiplying by white.
        if (faceColor != Color.WHITE) {
            facePaint.colorFilter = PorterDuffColorFilter(faceColor, PorterDuff.Mode.MULTIPLY)
        } else facePaint.colorFilter = null

        canvas.drawBitmap(faceBitmap.bitmap, faceBitmap.matrix, facePaint)
        if (faceBitmap.shouldDrawContainer) {
            drawImageContainer(faceBitmap)
        }

        // initiate text

        updateTopAndBottomText()

        // save and restore keep the top caption's translation from adding to the bottom caption's
        // translation.
        canvas.save()
        canvas.translate(
            width / 2f - tvTop.width / 2,
            Utils().pxFromDp(context, 16).toFloat()
        )
        layoutTop.draw(canvas)
        canvas.restore()

        // This places the bottom caption centred and 16dp above the bottom edge; the translation
        // is left on the canvas because nothing is drawn after it.
        canvas.translate(
            width / 2f - tvBottom.width / 2,
            (height - tvBottom.height)
                .toFloat() - Utils().pxFromDp(context, 16)
        )
        layoutBottom.draw(canvas)
        // initiate text end
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {

        // The scale detector sees every event first, so its isInProgress state is current when the
        // pinch branch below checks it.
        mScaleGestureDetector.onTouchEvent(event)

        if (event.pointerCount == 2) {
            if (!isFaceLocked) {
                faceBitmap.isDragging = false
                // The first two-finger event only records the starting angle. Later events
                // subtract the change from angle, so rotation builds up step by step.
                val currentAngle: Float = Utils().calculateAngle(event)

                if (!faceBitmap.isRotating) {
                    faceBitmap.isRotating = true
                    faceBitmap.previousAngle = currentAngle
                }

                if (faceBitmap.previousAngle != currentAngle) {
                    faceBitmap.shouldDrawContainer = true
                    val deltaAngle: Float = currentAngle - faceBitmap.previousAngle
                    faceBitmap.angle = (faceBitmap.angle - deltaAngle)
                }
                faceBitmap.previousAngle = currentAngle
            }

        } else if (event.pointerCount == 1) {
            faceBitmap.isRotating = false

            // The hit test uses the face's unrotated box. Once a background drag has started,
            // moving onto the face keeps panning the background.
            if (
                event.x >= faceBitmap.x && event.x <= faceBitmap.x + faceBitmap.scaleWidth
                && event.y >= faceBitmap.y && event.y <= faceBitmap.y + faceBitmap.scaleHeight
                && !backgroundBitmap.isDragging
            ) {
                // If the face is locked, a touch inside its box moves nothing, not even the
                // background.
                if (!isFaceLocked) {
                    if (!faceBitmap.isDragging) {
                        faceBitmap.isDragging = true
                        faceBitmap.previousX = event.x
                        faceBitmap.previousY = event.y
                    }

                    if (!(faceBitmap.previousX == event.x && faceBitmap.previousY == event.y)) {
                        faceBitmap.shouldDrawContainer = true
                        faceBitmap.x = faceBitmap.x + (event.x - faceBitmap.previousX)
                        faceBitmap.y = faceBitmap.y + (event.y - faceBitmap.previousY)
                    }
                    faceBitmap.previousX = event.x
                    faceBitmap.previousY = event.y
                }
            } else if (!isBackgroundLocked) {
                if (!backgroundBitmap.isDragging) {
                    backgroundBitmap.isDragging = true
                    backgroundBitmap.previousX = event.x
                    backgroundBitmap.previousY = event.y
                }

                // The pan goes ahead when x changed, or when only y changed and no face drag is
                // active.
                if (!(backgroundBitmap.previousX == event.x && (backgroundBitmap.previousY == event.y || faceBitmap.isDragging))) {

                    if (backgroundBitmap.ratio < 1) {
                        if (width / backgroundBitmap.ratio >= height) {
                            // Moves that would uncover an edge are dropped, not clamped. With
                            // scaleHeight 2160 on a 1920 canvas, y must stay strictly between -240
                            // and 0, so from the starting y of 0 only upward moves take effect.
                            if (backgroundBitmap.y + (event.y - backgroundBitmap.previousY) < 0) {
                                if (backgroundBitmap.y + (event.y - backgroundBitmap.previousY) > mCanvas.height - backgroundBitmap.scaleHeight) {
                                    backgroundBitmap.y =
                                        backgroundBitmap.y + (event.y - backgroundBitmap.previousY)
                                }
                            }
                        } else {
                            if (backgroundBitmap.x + (event.x - backgroundBitmap.previousX) < 0) {
                                if (backgroundBitmap.x + (event.x - backgroundBitmap.previousX) > mCanvas.width - backgroundBitmap.scaleWidth) {
                                    backgroundBitmap.x =
                                        backgroundBitmap.x + (event.x - backgroundBitmap.previousX)
                                }
                            }
                        }
                    } else {
                        if (backgroundBitmap.x + (event.x - backgroundBitmap.previousX) < 0) {
                            if (backgroundBitmap.x + (event.x - backgroundBitmap.previousX) > mCanvas.width - backgroundBitmap.scaleWidth) {
                                backgroundBitmap.x =
                                    backgroundBitmap.x + (event.x - backgroundBitmap.previousX)
                            }
                        }
                    }
                }

                backgroundBitmap.previousX = event.x
                backgroundBitmap.previousY = event.y
            }
        }

        // A pinch cancels any face drag in progress, so the one-finger branch starts a new drag
        // instead of jumping.
        if (
            mScaleGestureDetector.isInProgress
            && event.action == MotionEvent.ACTION_MOVE
            && !isFaceLocked
        ) {
            faceBitmap.isDragging = false

            // The new size must be over 100 px on both sides and under 1.5 times the canvas on
            // each side; otherwise that pinch step is ignored.
            if (faceBitmap.scaleWidth * mPinchListener.scaleFactor!! > 100
                && faceBitmap.scaleHeight * mPinchListener.scaleFactor!! > 100
                && faceBitmap.scaleWidth * mPinchListener.scaleFactor!! < 1.5 * mCanvas.width
                && faceBitmap.scaleHeight * mPinchListener.scaleFactor!! < 1.5 * mCanvas.height
            ) {

                faceBitmap.shouldDrawContainer = true

                faceBitmap.scaleWidth = faceBitmap.scaleWidth * mPinchListener.scaleFactor!!
                faceBitmap.scaleHeight = faceBitmap.scaleHeight * mPinchListener.scaleFactor!!

                // Shifting by half the growth keeps the face centred. Example: width goes from 200
                // to 220 with factor 1.1, so x moves left by 10.
                faceBitmap.x = faceBitmap.x - (faceBitmap.scaleWidth - faceBitmap.previousScaleWidth) / 2
                faceBitmap.y = faceBitmap.y - (faceBitmap.scaleHeight - faceBitmap.previousScaleHeight) / 2

                faceBitmap.previousScaleWidth = faceBitmap.scaleWidth
                faceBitmap.previousScaleHeight = faceBitmap.scaleHeight
            }
        }

        // Lifting the last finger ends every gesture and hides the outline.
        if (event.action == MotionEvent.ACTION_UP) {
            faceBitmap.isRotating = false
            faceBitmap.isDragging = false
            faceBitmap.shouldDrawContainer = false

            backgroundBitmap.isDragging = false
        }

        /**
         * Invalidate so that onDraw() method
         * is triggered again
         */
        invalidate()
        return true
    }

    /**
     * The rectangle is built unrotated in view coordinates and then rotated about the face's
     * centre. This matches the way onDraw rotates the bitmap before translating it, so the outline
     * lines up with the drawn face.
     */
    private fun drawImageContainer(bitmapActor: ImageActor) {
        mPath.reset()
        // mPaint is shared with the background draw. Stroke style does not affect drawBitmap, and
        // the colour is set back to black at the end.
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeJoin = Paint.Join.ROUND
        mPaint.strokeCap = Paint.Cap.ROUND
        mPaint.strokeWidth = Utils().pxFromDp(context, 2).toFloat()
        mPath.moveTo(bitmapActor.x, bitmapActor.y)
        mPath.lineTo(bitmapActor.x + bitmapActor.scaleWidth, bitmapActor.y)
        mPath.lineTo(
            bitmapActor.x + bitmapActor.scaleWidth,
            bitmapActor.y + bitmapActor.scaleHeight
        )
        mPath.lineTo(bitmapActor.x, bitmapActor.y + bitmapActor.scaleHeight)
        mPath.lineTo(bitmapActor.x, bitmapActor.y)

        mPaint.color = Color.GREEN

        val matrix = Matrix()
        matrix.postRotate(
            faceBitmap.angle,
            faceBitmap.x + faceBitmap.scaleWidth / 2,
            faceBitmap.y + faceBitmap.scaleHeight / 2
        )
        mPath.transform(matrix)

        mCanvas.drawPath(mPath, mPaint)
        mPaint.color = Color.BLACK
    }

    /**
     * Applies the EXIF orientation of the background image so it shows upright. Transpose,
     * transverse, normal and undefined values leave the bitmap as it is. If the tag is missing,
     * the value defaults to normal. The stream is closed by use.
     */
    private fun autoRotate(): Bitmap {
        var bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, backgroundUri)
        val ei = context.contentResolver.openInputStream(backgroundUri)!!.use { ExifInterface(it) }
        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

        Log.d("SAMPLE ORI", orientation.toString())

        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> bitmap = rotate(bitmap, 90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> bitmap = rotate(bitmap, 180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> bitmap = rotate(bitmap, 270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> bitmap = flip(bitmap, true, false)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> bitmap = flip(bitmap, false, true)
        }

        return bitmap
    }

    /** helper function */

    private fun rotate(source: Bitmap, angle: Float): Bitmap {
        // Bitmap.createBitmap with a matrix returns a new bitmap, so 90 and 270 degree turns swap
        // width and height.
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(
            source, 0, 0, source.width, source.height,
            matrix, true
        )
    }

    private fun flip(source: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
        val matrix = Matrix()
        // A scale of -1 on an axis mirrors the image along it.
        matrix.preScale(if (horizontal) -1f else 1f, if (vertical) -1f else 1f)
        return Bitmap.createBitmap(
            source, 0, 0, source.width, source.height,
            matrix, true
        )
    }

    /** TEXT DRAWING */
    private fun initTopAndBottomText() {
        // Both captions share white text, a black shadow and at most two lines; only their
        // position and text differ.
        tvTop.apply {
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            maxLines = 2
            setTextColor(Color.WHITE)
            typeface = customFont
            setShadowLayer(6.4f, 1.5f, 1.3f, Color.BLACK)
        }

        tvBottom.apply {
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            maxLines = 2
            setTextColor(Color.WHITE)
            typeface = customFont
            setShadowLayer(6.4f, 1.5f, 1.3f, Color.BLACK)
        }
    }

    private fun updateTopAndBottomText() {

        // Each TextView is detached before it is added again, because addView throws if the child
        // already has a parent.
        layoutTop.removeAllViews()
        layoutBottom.removeAllViews()

        tvTop.apply {
            // maxWidth leaves 16dp on each side. textSize is given in scaled pixels, and text is
            // reset on each draw from topText.
            maxWidth = this@CanvasImageEditor.width - Utils().pxFromDp(context, 32)
            text = topText
            textSize = fontSize
        }
        layoutTop.addView(tvTop)
        // These views are not in the window hierarchy, so they must be measured and laid out by
        // hand before tvTop.width and tvTop.height can be used for centring in onDraw.
        layoutTop.measure(width, height)
        layoutTop.layout(0, 0, width, height)

        tvBottom.apply {
            maxWidth = this@CanvasImageEditor.width - Utils().pxFromDp(context, 32)
            text = bottomText
            textSize = fontSize
        }
        layoutBottom.addView(tvBottom)
        layoutBottom.measure(width, height)
        layoutBottom.layout(0, 0, width, height)
    }
}

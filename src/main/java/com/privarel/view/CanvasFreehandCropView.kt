/*
 * Lets the user cut a freehand shape out of an image. setBackgroundImage keeps the full-size
 * bitmap, turning landscape images to portrait, plus a copy scaled to the view width for display.
 * A touch gesture records an outline in view coordinates. On lift, crop() maps the points back
 * onto the full-size bitmap through ratio, masks the bitmap with a blurred fill of that outline
 * and cuts out the outline's padded bounding box. The results go into croppedImage and fadePath,
 * and isReady tells observers whether the cut succeeded, so the image must be set after layout and
 * before any gesture.
 */
package com.privarel.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Region
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.privarel.R
import com.privarel.utils.PathSerializable

class CanvasFreehandCropView(context: Context) : View(context) {

    /**
     * Outline in view coordinates that onDraw strokes with the dashed paint; each new gesture
     * resets it, and crop() builds its own paths from listPoints instead.
     */
    val mPath = Path()
    /**
     * Touch positions in view pixels, truncated to whole numbers, in gesture order.
     */
    var listPoints = ArrayList<Point>()
    /**
     * Set synchronously from the touch handler by crop(): true once croppedImage and fadePath hold
     * a new cut, false after a failure.
     */
    val isReady = MutableLiveData<Boolean>()

    private val mPaint: Paint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.white)
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 6f
        isAntiAlias = true
        pathEffect = DashPathEffect(floatArrayOf(15f, 30f), 0f)
    }

    private var previewBitmap: Bitmap? = null
    private var originalBitmap: Bitmap? = null
    /**
     * A failed crop that stops before the cut leaves the previous image here.
     */
    var croppedImage: Bitmap? = null
    private var canvas: Canvas? = null
    /**
     * Full-size pixels per view pixel, set by scaleBitmap; e.g. a 2160-wide image in a 1080-wide
     * view gives 2, so a touch at (100, 50) maps to (200, 100).
     */
    private var ratio = 1f
    /**
     * Assigned only by a successful crop(); reading it before the first one throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fadePath: PathSerializable

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        this.canvas = canvas

        if (previewBitmap != null) {
            val width = previewBitmap!!.width
            val height = previewBitmap!!.height
            // The preview is drawn at the view's top-left at its scaled size, so view coordinates
            // equal preview coordinates and ratio alone maps touches onto the full image.
            canvas.drawBitmap(
                previewBitmap!!, null, Rect(0, 0, width, height), mPaint
            )
        }

        canvas.drawPath(mPath, mPaint)

    }

    /**
     * Compares the raw action, so secondary-pointer and cancel events fall through and only the
     * first finger's down, move and up shape the outline.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // A new touch discards the previous outline before starting the next one.
            if (listPoints.isNotEmpty()) {
                listPoints = ArrayList()
                mPath.reset()
            }
            Log.d("devuser", "ACTION_DOWN")
            mPath.moveTo(event.x, event.y)
            listPoints.add(Point(event.x.toInt(), event.y.toInt()))
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            Log.d("devuser", "ACTION_MOVE")
            mPath.lineTo(event.x, event.y)
            listPoints.add(Point(event.x.toInt(), event.y.toInt()))
            invalidate()
        } else if (event.action == MotionEvent.ACTION_UP) {
            Log.d("devuser", "ACTION_UP")
            mPath.lineTo(event.x, event.y)
            listPoints.add(Point(event.x.toInt(), event.y.toInt()))
            mPath.lineTo(listPoints[0].x.toFloat(), listPoints[0].y.toFloat())
            // Runs on every lift, even a bare tap; two points give an outline with empty bounds,
            // which crop() turns into a failure.
            crop()
        }
        // Returning true keeps this view receiving the move and up events of the gesture.
        return true
    }

    /**
     * Always fits the bitmap to the view width, so a tall image can extend below the view, e.g.
     * 2160x3840 into a 1080-wide view gives ratio 2 and 1080x1920. A zero view width makes ratio
     * infinite and the height 0, which createScaledBitmap rejects.
     */
    private fun scaleBitmap(bm: Bitmap): Bitmap {
        val width = bm.width
        val height = bm.height
        Log.v("Pictures", "Width and height are $width--$height")
        var finalWidth = width
        var finalHeight = height

        ratio = width.toFloat() / this.width
        finalHeight = (finalHeight / ratio).toInt()
        finalWidth = this.width


        Log.v("Pictures", "after scaling Width and height are $finalWidth--$finalHeight")
        return Bitmap.createScaledBitmap(bm, finalWidth, finalHeight, true)
    }

    fun setBackgroundImage(bitmap: Bitmap) {
        // Landscape images are rotated to portrait before display
        if (bitmap.height/ bitmap.width < 1) {
            val matrix = Matrix().apply {
                postRotate(90f)
            }
            originalBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
            )
            previewBitmap = scaleBitmap(originalBitmap!!)
        } else {
            originalBitmap = bitmap
            previewBitmap = scaleBitmap(bitmap)
        }
        invalidate()
    }

    /**
     * Any failure, such as no image set, too few points or an empty outline, ends in the
     * catch, which sets isReady to false and shows a toast.
     */
    private fun crop() {
        try {
            val width = originalBitmap!!.width
            val height = originalBitmap!!.height
            // Same size and config as the full image and fully transparent, so only pixels inside
            // the outline become visible.
            val output = Bitmap.createBitmap(width, height, originalBitmap!!.config)
            val paint = Paint()
            val canvasT = Canvas(output)
            var path = Path()

            // Selection path mapped from view coordinates to original bitmap coordinates
            for (i in listPoints.indices) {
                if (i == 0) {
                    path.moveTo(listPoints[0].x * ratio, listPoints[0].y * ratio)
                } else {
                    path.lineTo(listPoints[i].x * ratio, listPoints[i].y * ratio)
                }
            }

            path.lineTo(listPoints[0].x * ratio, listPoints[0].y * ratio)

            // The blur softens the mask edge by about 10 px, which is why the cut below keeps a 10
            // px margin.
            paint.maskFilter = BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL)

            canvasT.drawPath(path, paint)
            // The fill has already laid an opaque, blurred mask; SRC_IN keeps the image only where
            // that mask has alpha, fading it at the feathered edge.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

            canvasT.drawBitmap(originalBitmap!!, 0f, 0f, paint)

            val region = Region()
            // Clipping to the output keeps the bounds inside the bitmap even when the outline runs
            // past its edges.
            region.setPath(path, Region(0, 0, output.width, output.height))
            val bounds = region.bounds
            Log.d("amd", "Bounds: " + region.bounds)
            // A 10 px margin on each side keeps the feathered edge, cut back where the outline comes
            // within 10 px of a bitmap edge. An empty outline has no area to cut.
            if (bounds.isEmpty) throw IllegalArgumentException("Empty selection")
            // E.g. bounds (5, 40, 300, 500) on a 1000x1000 image give (-5, 30, 310, 510), and the
            // intersect below clamps the result to (0, 30, 310, 510).
            val area = Rect(bounds.left - 10, bounds.top - 10, bounds.right + 10, bounds.bottom + 10)
            area.intersect(0, 0, output.width, output.height)
            croppedImage = Bitmap.createBitmap(
                output, area.left, area.top, area.width(), area.height()
            )

            Log.d("amd", "width: " + bounds.width())
            Log.d("amd", "height: " + bounds.height())
            Log.d("amd", "cropped width: " + croppedImage!!.width)
            Log.d("amd", "cropped height: " + croppedImage!!.height)


            // Same path, relative to the cropped area's top-left corner
            path = Path()

            for (i in listPoints.indices) {
                if (i == 0) {
                    path.moveTo(
                        listPoints[0].x * ratio - area.left,
                        listPoints[0].y * ratio - area.top
                    )
                } else {
                    path.lineTo(
                        listPoints[i].x * ratio - area.left,
                        listPoints[i].y * ratio - area.top
                    )
                }
            }

            path.lineTo(
                listPoints[0].x * ratio - area.left,
                listPoints[0].y * ratio - area.top
            )

            // fadePath uses coordinates relative to the cut area, so it lines up with
            // croppedImage's own top-left corner.
            fadePath = PathSerializable(path)

            // Set only after both croppedImage and fadePath are assigned, so observers reacting to
            // true can read both.
            isReady.value = true

        } catch (e: Exception) {
            isReady.value = false
            Toast.makeText(
                context, resources.getString(R.string.freehand_crop_invalid_selection), Toast.LENGTH_SHORT
            ).show()
        }
    }
}

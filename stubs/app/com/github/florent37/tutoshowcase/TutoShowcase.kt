// Working replacement for the TutoShowcase library (not served by any registry here), written from
// the app's calls: it lays a walkthrough layout over the activity's content and marks one view.
package com.github.florent37.tutoshowcase

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class TutoShowcase private constructor(private val activity: Activity) {

    interface Listener {
        fun onDismissed()
    }

    private val container = FrameLayout(activity)
    private val marker = Marker(activity)
    private var dismissViewId = View.NO_ID
    private var listener: Listener? = null

    init {
        container.addView(marker, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun setContentView(layout: Int): TutoShowcase {
        LayoutInflater.from(activity).inflate(layout, container, true)
        return this
    }

    fun withDismissView(viewId: Int): TutoShowcase {
        dismissViewId = viewId
        return this
    }

    fun on(viewId: Int): ViewActions {
        // This stub keeps one target, so a later on() call replaces the view marked before, and
        // ViewActions has no on() of its own, unlike TutoShowcase, which marks each view named in
        // a chain.
        marker.target = activity.findViewById(viewId)
        return ViewActions()
    }

    fun onClickContentView(viewId: Int, listener: View.OnClickListener?): TutoShowcase {
        container.findViewById<View>(viewId)?.setOnClickListener(listener)
        return this
    }

    fun setListener(listener: Listener): TutoShowcase {
        this.listener = listener
        return this
    }

    fun dismiss() {
        val parent = container.parent as? ViewGroup ?: return
        parent.removeView(container)
        listener?.onDismissed()
    }

    private fun show(): TutoShowcase {
        activity.findViewById<ViewGroup>(android.R.id.content)
            .addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        container.findViewById<View>(dismissViewId)?.setOnClickListener { dismiss() }
        return this
    }

    companion object {
        @JvmStatic
        fun from(activity: Activity): TutoShowcase = TutoShowcase(activity)
    }

    inner class ViewActions {
        fun addCircle(): ViewActions {
            marker.circle = true
            return this
        }

        fun withBorder(): ViewActions {
            marker.border = true
            return this
        }

        fun displaySwipableLeft(): ViewActions {
            marker.swipeLeft = true
            return this
        }

        fun show(): TutoShowcase = this@TutoShowcase.show()
    }

    /**
     * Dims the screen and marks the target: a circle around it, with a border when asked, or a
     * hint to swipe left across it.
     */
    private class Marker(context: Context) : View(context) {
        var target: View? = null
        var circle = false
        var border = false
        var swipeLeft = false
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(Color.argb(170, 0, 0, 0))
            val target = target ?: return
            val here = IntArray(2).also { getLocationInWindow(it) }
            val there = IntArray(2).also { target.getLocationInWindow(it) }
            val bounds = RectF(0f, 0f, target.width.toFloat(), target.height.toFloat())
            bounds.offset((there[0] - here[0]).toFloat(), (there[1] - here[1]).toFloat())
            val radius = Math.max(bounds.width(), bounds.height()) / 2 + 8
            paint.color = Color.argb(90, 255, 255, 255)
            paint.style = Paint.Style.FILL
            if (circle) canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint)
            if (border) {
                paint.color = Color.WHITE
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 6f
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint)
            }
            if (swipeLeft) {
                paint.color = Color.WHITE
                paint.style = Paint.Style.FILL
                paint.strokeWidth = 12f
                canvas.drawLine(bounds.right, bounds.centerY(), bounds.left - bounds.width(), bounds.centerY(), paint)
                canvas.drawCircle(bounds.right, bounds.centerY(), 24f, paint)
            }
        }
    }
}

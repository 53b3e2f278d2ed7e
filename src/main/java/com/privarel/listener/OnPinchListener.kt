/*
 * Keeps the latest pinch scale ratio in scaleFactor for other code to read; the begin and end
 * callbacks keep the default behaviour.
 */
package com.privarel.listener

import android.content.Context
import android.util.Log
import android.view.ScaleGestureDetector

class OnPinchListener(context: Context): ScaleGestureDetector.SimpleOnScaleGestureListener() {

    var scaleFactor: Float? = 1.0f

    override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
        return super.onScaleBegin(detector)
    }
    override fun onScaleEnd(detector: ScaleGestureDetector?) {
        super.onScaleEnd(detector)
    }

    override fun onScale(detector: ScaleGestureDetector) : Boolean{
        Log.d("ARIMDOR", "OnScale Stock " + detector.scaleFactor.toString())

        scaleFactor = detector.scaleFactor

        // Returning true marks the event as handled, so the detector measures each new ratio from
        // this step rather than from the gesture's start.
        return true
    }
}

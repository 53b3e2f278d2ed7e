package com.privarel

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The app's start: launches the launcher activity that the manifest declares, under Robolectric,
 * with the backend stand-in up, and prints what the screen shows. Not part of the plain test run.
 */
class Start : AppTest() {

    @Test
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val type = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        println("Backend stand-in at " + backend.address)
        println("Screen: " + activity.javaClass.simpleName)
        print(activity.window.decorView, "")
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else null
        if (view is TextView && view.text.isNotEmpty()) println(indent + (name?.let { "[$it] " } ?: "") + view.text)
        else if (name != null && view.hasOnClickListeners()) println("$indent[$name]")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}

/*
 * Exercises the image editor under Robolectric through its canvas, its dialogs and the activities
 * it starts. Each test signs in with a chosen plan, trial count or walkthrough state, opens the
 * editor, then touches or clicks and asserts on canvas actor positions, dialog fields, started
 * intents or saved tutorial flags. dialogViews is the common way into whichever dialog opened
 * last, so it is only meaningful right after a click that shows one.
 */
package com.privarel

import android.content.DialogInterface
import android.graphics.Color
import android.os.Looper
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.flask.colorpicker.ColorPickerView
import com.privarel.activity.ImageEditorActivity
import com.privarel.activity.PlanActivity
import com.privarel.activity.SaveActivity
import com.privarel.utils.Constants
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class EditorTest : AppTest() {

    /**
     * Gathers every view of the given type in the latest dialog by a depth-first walk from its
     * decor view. Results come in layout order, so index 0 is the first matching field and index 1
     * the second.
     */
    private fun <T : View> dialogViews(type: Class<T>): List<T> {
        val found = ArrayList<T>()
        fun walk(view: View) {
            // The isInstance check comes first, so cast cannot yield null here; cast keeps the
            // element type T without an unchecked cast.
            if (type.isInstance(view)) found.add(type.cast(view)!!)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(ShadowDialog.getLatestDialog().window!!.decorView)
        return found
    }

    @Test
    fun dragMovesTheFaceUnlessItIsLocked() {
        signedIn()
        val editor = editorScreen()
        val canvas = editor.canvas()
        // A drag from (50, 50) to (80, 90) is 30 right and 40 down, and the face is expected to
        // end at (30, 40).
        stroke(canvas, 50f to 50f, 80f to 90f, 80f to 90f)
        assertEquals(listOf(30f, 40f), listOf(canvas.actor("faceBitmap").x, canvas.actor("faceBitmap").y))

        editor.click(R.id.btnLockface)
        assertTrue(canvas.isFaceLocked)
        // After locking, a drag of 40 right and 40 down must leave the face at (30, 40).
        stroke(canvas, 50f to 60f, 90f to 100f, 90f to 100f)
        assertEquals(listOf(30f, 40f), listOf(canvas.actor("faceBitmap").x, canvas.actor("faceBitmap").y))
    }

    @Test
    fun backgroundThatFillsTheHeightKeepsItsShape() {
        signedIn()
        val canvas = editorScreen(background = picture(380, 400)).canvas()
        val background = canvas.actor("backgroundBitmap")
        // A 380x400 picture is scaled to the full canvas height. Its width over height must match
        // the bitmap ratio within 0.001, so the shape is kept.
        assertEquals(canvas.height.toFloat(), background.scaleHeight)
        assertEquals(background.ratio, background.scaleWidth / background.scaleHeight, 0.001f)
    }

    @Test
    fun premiumAddsTextAndColourAndSaveOpensTheSaveScreen() {
        signedIn(planId = Constants.Plan.Premium.id)
        val editor = editorScreen()
        editor.click(R.id.btnTextCustomization)
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so variation flags such as
        // capitalisation do not affect the check.
        assertEquals(InputType.TYPE_CLASS_TEXT, dialogViews(EditText::class.java)[0].inputType and InputType.TYPE_MASK_CLASS)
        dialogViews(EditText::class.java)[0].setText("hello")
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        // The typed "hello" is expected back upper-cased as the top text.
        assertEquals("HELLO", editor.canvas().topText)
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.clTextCustomization).visibility)

        editor.click(R.id.btnColorFilter)
        val wheel = dialogViews(ColorPickerView::class.java)[0]
        // A press at 90% of the wheel's width and half its height picks a colour well off the
        // centre. The face colour must equal that selection and must not be white.
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.width * 0.9f to wheel.height / 2f)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertNotEquals(Color.WHITE, editor.canvas().faceColor)
        assertEquals(wheel.selectedColor, editor.canvas().faceColor)

        editor.click(R.id.btnSave)
        // Advancing the main looper by 300 ms lets posted work run, so the save has finished and
        // started its next screen before started reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val save = started(editor)
        assertEquals(SaveActivity::class.java.name, save.component!!.className)
        // The imageEdited extra must point to a file that was actually written, with a length
        // above 0.
        assertTrue(File(save.getStringExtra("imageEdited")!!).length() > 0)
    }

    @Test
    fun textAndColourOpenPlansForAFreeUserWithoutTrials() {
        signedIn()
        val editor = editorScreen()
        editor.click(R.id.btnTextCustomization)
        assertEquals(PlanActivity::class.java.name, started(editor).component!!.className)
        editor.click(R.id.btnColorFilter)
        assertEquals(PlanActivity::class.java.name, started(editor).component!!.className)
        // Both buttons led to plans, so no top text was set.
        assertEquals("", editor.canvas().topText)
    }

    @Test
    fun backAsksBeforeLeaving() {
        signedIn()
        val editor = editorScreen()
        editor.onBackPressed()
        assertEquals(editor.getString(R.string.image_editor_back_dialog_title), dialogMessage())
        // Back only raises the confirmation dialog. The activity is not finishing.
        assertFalse(editor.isFinishing)
    }

    @Test
    fun editorWalkthroughsShowTheirStepsAndSaveTheirFlags() {
        signedIn(planId = Constants.Plan.Premium.id, seen = false)
        val editor = editorScreen()
        // Six OK taps, first the bottom button and then five top ones, collect the hint texts in
        // the order they were shown.
        val main = editor.walkThrough(R.id.btnOKBottom, R.id.btnOKTop, R.id.btnOKTop, R.id.btnOKTop, R.id.btnOKTop, R.id.btnOKTop)
        // image_editor_tutorial_1 to _6 are looked up by name through reflection on R.string, so
        // step n must match resource n.
        assertEquals((1..6).map { editor.getString(R.string::class.java.getField("image_editor_tutorial_$it").getInt(null)) }, main)
        assertTrue(tutorial().hasSeenEditMain)
        assertFalse(tutorial().hasSeenEditText)

        editor.click(R.id.btnTextCustomization)
        // Index 1 is the dialog's second text field. Filling it brings on the two text walkthrough
        // steps, 7 and 8.
        dialogViews(EditText::class.java)[1].setText("bottom")
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(R.string.image_editor_tutorial_7, R.string.image_editor_tutorial_8).map { editor.getString(it) },
            editor.walkThrough(R.id.btnOKBottom, R.id.btnOKBottom))
        assertTrue(tutorial().hasSeenEditText)
        // A fresh editor opened after the flags are saved shows no tutorial overlay.
        assertEquals(null, editorScreen().findViewById(R.id.clTutorial))
    }
}

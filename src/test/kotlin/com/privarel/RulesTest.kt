/*
 * Checks rules that run without the UI (card brand detection, pointer angle, field validation,
 * dollar formatting) on a directly built Utils or on plain EditText fields. It also checks canvas
 * gestures, trial unlocking and the orientation of the freehand start image through the screens.
 * The gesture tests trace exact offsets and angles, so a change to the touch handling shows up
 * here as concrete numbers.
 */
package com.privarel

import android.content.Intent
import android.view.MotionEvent
import android.widget.EditText
import android.widget.FrameLayout
import com.privarel.activity.FreehandCropActivity
import com.privarel.utils.Constants
import com.privarel.utils.Utils
import com.privarel.utils.compare
import com.privarel.utils.isEmpty
import com.privarel.utils.isValidEmail
import com.privarel.utils.isValidPassword
import com.privarel.utils.toDollar
import com.privarel.view.CanvasFreehandCropView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class RulesTest : AppTest() {

    @Test
    fun paymentMethodTriesEachCardAndRefusesTheRest() {
        val utils = Utils()
        // Visa, Mastercard, Diners and Amex numbers are recognised. The other brand, a 17-digit
        // number that starts like Visa, and the empty string all give "INVALID".
        assertEquals("visa", utils.paymentMethod("4111111111111111"))
        assertEquals("visa", utils.paymentMethod("4222222222222"))
        assertEquals("mastercard", utils.paymentMethod("5555555555554444"))
        assertEquals("mastercard", utils.paymentMethod("2221000000000009"))
        assertEquals("diners", utils.paymentMethod("30569309025904"))
        assertEquals("amex", utils.paymentMethod("378282246310005"))
        assertEquals("INVALID", utils.paymentMethod("6011111111111117"))
        assertEquals("INVALID", utils.paymentMethod("41111111111111112"))
        assertEquals("INVALID", utils.paymentMethod(""))
    }

    @Test
    fun calculateAngleStartsDownAndTurnsTowardX() {
        val utils = Utils()
        // The angle is measured from the +y direction (down on screen) and turns toward +x. (0, 5)
        // gives 0, (5, 0) gives 90, (0, -5) gives 180 and (-5, 0) gives 270, so results stay in
        // [0, 360).
        assertEquals(0f, utils.calculateAngle(0f, 0f, 0f, 5f))
        assertEquals(90f, utils.calculateAngle(0f, 0f, 5f, 0f))
        assertEquals(180f, utils.calculateAngle(0f, 0f, 0f, -5f))
        assertEquals(270f, utils.calculateAngle(0f, 0f, -5f, 0f))
    }

    @Test
    fun fieldRulesAndPrices() {
        fun field(text: String) = EditText(app).also { it.setText(text) }
        // Surrounding spaces do not spoil a valid email. Each rule is called both as an extension
        // on the field and as a function that takes it.
        assertTrue(field(" ana@mail.example ").isValidEmail())
        assertFalse(isValidEmail(field("ana@mail")))
        // Passwords need at least six characters: "12345" fails and "123456" passes.
        assertFalse(field("12345").isValidPassword())
        assertTrue(isValidPassword(field("123456")))
        // A field that holds only whitespace counts as empty.
        assertTrue(isEmpty(field("   ")))
        assertTrue(compare(field("abc123"), field("abc123")))
        assertFalse(compare(field("abc123"), field("abc124")))
        assertEquals("$4.50", 4.5.toDollar())
    }

    @Test
    fun backgroundPansOnlyWithinItsOverflowUnlessLocked() {
        signedIn()
        val editor = editorScreen()
        val canvas = editor.canvas()
        val background = canvas.actor("backgroundBitmap")
        // The default background is scaled so its height is twice the canvas width.
        assertEquals(2 * canvas.width.toFloat(), background.scaleHeight)
        // A drag 50 up moves the background from y 0 to -50, with x unchanged.
        stroke(canvas, 200f to 300f, 150f to 250f, 150f to 250f)
        assertEquals(listOf(0f, -50f), listOf(background.x, background.y))

        // A drag 100 down is expected to leave y at -50.
        stroke(canvas, 200f to 300f, 200f to 400f, 200f to 400f)
        assertEquals(-50f, background.y)

        editor.click(R.id.btnLockBackground)
        // After the lock, a drag 20 up leaves y at -50.
        touch(canvas, MotionEvent.ACTION_DOWN, 200f to 300f)
        touch(canvas, MotionEvent.ACTION_MOVE, 200f to 280f)
        assertEquals(-50f, background.y)
    }

    @Test
    fun twoFingersTurnTheFaceUnlessItIsLocked() {
        signedIn()
        val editor = editorScreen()
        val canvas = editor.canvas()
        val face = canvas.actor("faceBitmap")
        // calculateAngle gives 0 for the pointers one above the other and 90 for them side by
        // side. After that turn the face angle is expected to be -90.
        touch(canvas, MotionEvent.ACTION_MOVE, 50f to 50f, 50f to 150f)
        touch(canvas, MotionEvent.ACTION_MOVE, 50f to 50f, 150f to 50f)
        assertEquals(-90f, face.angle)

        editor.click(R.id.btnLockface)
        // With the face locked, the same two-finger move leaves the angle at -90.
        touch(canvas, MotionEvent.ACTION_MOVE, 50f to 50f, 50f to 150f)
        assertEquals(-90f, face.angle)
    }

    @Test
    fun trialsUnlockTheTextForAFreeUser() {
        signedIn(trials = 1)
        val editor = editorScreen()
        editor.click(R.id.btnTextCustomization)
        // With one trial left, a free user gets the text dialog with its positive button instead
        // of the plans screen.
        assertEquals(editor.getString(R.string.image_editor_text_positive),
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).text)
    }

    @Test
    fun landscapeStartImageIsTurnedUpright() {
        signedIn()
        // The start image is a 400x300 landscape picture.
        val intent = Intent(app, FreehandCropActivity::class.java).putExtra(Constants.Extra.START_IMG_URI.value, picture(400, 300))
        val cut = start(FreehandCropActivity::class.java, intent)
        val canvas = cut.findViewById<FrameLayout>(R.id.flCanvas).getChildAt(0) as CanvasFreehandCropView
        // The private originalBitmap field is read by reflection. It must be 300x400, which is the
        // picture turned upright.
        val original = CanvasFreehandCropView::class.java.getDeclaredField("originalBitmap").also { it.isAccessible = true }.get(canvas) as android.graphics.Bitmap
        assertEquals(listOf(300, 400), listOf(original.width, original.height))
    }
}

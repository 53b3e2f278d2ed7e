/*
 * Robolectric tests for the freehand cut screen. Each test traces strokes on the crop canvas and
 * checks the outline it keeps, the readiness flag, the bottom toolbar, the back dialog and the
 * walkthrough flags. One test follows a ready cut through the preview dialog to either the web
 * source or a gallery pick. That pick must start the image editor with both picture URIs. Helpers
 * reach the canvas inside the screen's flCanvas frame and read the bounds of its paths.
 */
package com.privarel

import android.app.Activity
import android.content.Intent
import android.graphics.RectF
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import com.privarel.activity.FreehandCropActivity
import com.privarel.activity.ImageEditorActivity
import com.privarel.utils.Constants
import com.privarel.utils.Url
import com.privarel.view.CanvasFadeView
import com.privarel.view.CanvasFreehandCropView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class CutTest : AppTest() {

    private fun cutScreen(): FreehandCropActivity {
        // The cut always starts from a 300 x 400 picture written to the cache folder.
        val intent = Intent(app, FreehandCropActivity::class.java).putExtra(Constants.Extra.START_IMG_URI.value, picture(300, 400))
        return start(FreehandCropActivity::class.java, intent)
    }

    private fun FreehandCropActivity.canvas() = findViewById<FrameLayout>(R.id.flCanvas).getChildAt(0) as CanvasFreehandCropView

    private fun FreehandCropActivity.trace(vararg points: Pair<Float, Float>) = stroke(canvas(), *points)

    /**
     * computeBounds with exact set to true gives the path's true extent, which the pixel checks
     * below rely on.
     */
    private fun FreehandCropActivity.outlineInCut() = RectF().also { canvas().fadePath.computeBounds(it, true) }

    /**
     * The trace ends at (40, 60), 20 px short of its start, and the tests still expect it to count
     * as a closed outline.
     */
    private fun FreehandCropActivity.traceFace() = trace(40f to 40f, 200f to 40f, 200f to 220f, 40f to 220f, 40f to 60f)

    @Test
    fun closedOutlineCutsAndThePreviewLeadsToTheEditor() {
        signedIn()
        browserFor(Url.imagesWebSrc)
        val cut = cutScreen()
        cut.traceFace()
        assertTrue(cut.canvas().isReady.value!!)
        val outline = cut.outlineInCut()
        // The traced left and top of 40 come out near 10 in the cut, and the right edge near the
        // cut width minus 10. So the cut is expected to frame the outline with a 10 px margin,
        // within 1 px.
        assertEquals(10f, outline.left, 1f)
        assertEquals(10f, outline.top, 1f)
        assertEquals(cut.canvas().croppedImage!!.width - 10f, outline.right, 1f)
        assertEquals(View.VISIBLE, cut.findViewById<View>(R.id.clToolbarBottom).visibility)

        cut.click(R.id.btnCut)
        val preview = cut.supportFragmentManager.findFragmentByTag("fragment_preview_freehand_crop") as DialogFragment
        assertTrue(preview.requireView().findViewById<FrameLayout>(R.id.flCanvas).getChildAt(0) is CanvasFadeView)

        preview.requireView().findViewById<View>(R.id.btnPreviewAccept).performClick()
        // Item 0 of the list dialog opens the images web source, which works only because
        // browserFor registered a handler for it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(Url.imagesWebSrc, shadowOf(cut).nextStartedActivity.dataString)

        preview.requireView().findViewById<View>(R.id.btnPreviewAccept).performClick()
        // Item 1 starts a gallery pick under the GALLERY request code. The picked picture then
        // becomes the editor's background, and the cut face is written to a file that must not be
        // empty.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val gallery = shadowOf(cut).nextStartedActivityForResult
        assertEquals(Constants.Result.GALLERY.value, gallery.requestCode)
        val background = picture(400, 600)
        shadowOf(cut).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(background))
        val editor = started(cut)
        assertEquals(ImageEditorActivity::class.java.name, editor.component!!.className)
        assertEquals(background, editor.getParcelableExtra<Uri>(Constants.Extra.BACKGROUND_URI.value))
        assertTrue(java.io.File(editor.getParcelableExtra<Uri>(Constants.Extra.FACE_URI.value)!!.path!!).length() > 0)
    }

    @Test
    fun straightStrokeIsRefusedAndRestartClearsTheOutline() {
        signedIn()
        val cut = cutScreen()
        // Three points on one line enclose no area, so the canvas stays not ready and a toast
        // explains why.
        cut.trace(40f to 40f, 120f to 40f, 200f to 40f)
        assertFalse(cut.canvas().isReady.value!!)
        assertEquals(cut.getString(R.string.freehand_crop_invalid_selection), ShadowToast.getTextOfLatestToast())

        cut.traceFace()
        val outline = { RectF().also { cut.canvas().mPath.computeBounds(it, true) } }
        assertFalse(outline().isEmpty)
        // The right action button must clear the traced path and hide the bottom toolbar again.
        cut.click(R.id.clActionRight)
        assertTrue(outline().isEmpty)
        assertEquals(View.INVISIBLE, cut.findViewById<View>(R.id.clToolbarBottom).visibility)
    }

    @Test
    fun outlineAlongTheImageEdgeCutsUpToTheEdge() {
        signedIn()
        val cut = cutScreen()
        cut.trace(0f to 0f, 200f to 0f, 200f to 220f, 0f to 220f)
        assertTrue(cut.canvas().isReady.value!!)
        // Here the trace starts at the picture's edge, so the left margin has nowhere to go and
        // the left bound is exactly 0. The right side still keeps its 10 px margin.
        assertEquals(0f, cut.outlineInCut().left)
        assertEquals(cut.canvas().croppedImage!!.width - 10f, cut.outlineInCut().right, 1f)
    }

    @Test
    fun backAsksBeforeLeaving() {
        signedIn()
        val cut = cutScreen()
        // Back must only ask first; the screen finishes only after the positive answer.
        cut.onBackPressed()
        assertEquals(cut.getString(R.string.freehand_crop_back_dialog_message), dialogMessage())
        assertFalse(cut.isFinishing)
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE)
        assertTrue(cut.isFinishing)
    }

    @Test
    fun cutWalkthroughsShowTheirStepsAndSaveTheirFlags() {
        signedIn(seen = false)
        val cut = cutScreen()
        // Both walkthroughs are unseen because of seen = false. The first one shows a single step,
        // answered with the top OK button, and saves its flag.
        assertEquals(listOf(cut.getString(R.string.freehand_crop_tutorial_1)), cut.walkThrough(R.id.btnOKTop))
        assertTrue(tutorial().hasSeenCutMain)

        cut.traceFace()
        // The first ready outline triggers the second walkthrough, which has two steps, both
        // answered with the top button.
        assertEquals(listOf(R.string.freehand_crop_tutorial_2, R.string.freehand_crop_tutorial_3).map { cut.getString(it) },
            cut.walkThrough(R.id.btnOKTop, R.id.btnOKTop))
        assertTrue(tutorial().hasSeenCutReady)
        cut.traceFace()
        assertNotNull(cut.canvas())
        // A second ready outline must not bring the walkthrough back, so the tutorial view is
        // gone.
        assertEquals(null, cut.findViewById(R.id.clTutorial))
    }
}

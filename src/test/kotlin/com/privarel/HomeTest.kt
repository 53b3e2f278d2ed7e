/*
 * Checks the home screen: the greeting, the crop flow that leads to the freehand cut, a cancelled
 * crop, the tutorial list and the home walkthrough. crop plays out a chain of result-based
 * handoffs. Home starts the cropper for a result, and the cropper in turn starts a gallery pick.
 * The test answers the pick with a picture and passes the cropper's own result back to Home. It
 * must run straight after the click that starts cropping, because it consumes Home's next
 * started-for-result intent.
 */
package com.privarel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.graphics.BitmapFactory
import androidx.recyclerview.widget.RecyclerView
import com.privarel.activity.FreehandCropActivity
import com.privarel.activity.HomeActivity
import com.privarel.activity.TutorialActivity
import com.privarel.utils.Constants
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {

    /** Runs the cropper replacement on a picture from the gallery and hands its answer to Home. */
    private fun crop(home: HomeActivity, picture: Uri) {
        val forResult = shadowOf(home).nextStartedActivityForResult
        assertEquals(CropImageActivity::class.java.name, forResult.intent.component!!.className)
        // A real CropImageActivity is built from Home's intent, so the cropper's own code handles
        // the pick and sets the result.
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, forResult.intent).setup().get()
        val gallery = shadowOf(cropper).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, gallery.intent.action)
        // The gallery pick is answered with the given picture's uri. The assertion on the next
        // line requires the cropper to finish straight away.
        shadowOf(cropper).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(picture))
        assertTrue(cropper.isFinishing)
        // The cropper's result code and data go back to Home under Home's original request intent.
        shadowOf(home).receiveResult(forResult.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
    }

    @Test
    fun freeUserPassesTheInterstitialAndTheSquareCropOpensTheCut() {
        val account = signedIn()
        account.name = "Ana Maria"
        val home = start(HomeActivity::class.java)
        assertEquals("Hello, Ana Lopez", home.text(R.id.tvActionHeader))
        // The stored username catches up after the screen is shown, so the test polls prefs
        // instead of asserting at once.
        waitFor { prefs.username == "Ana Maria" }

        home.click(R.id.ivMimix)
        // A 300x200 picture must come out as a 200x200 square, which is the shorter side squared.
        crop(home, picture(300, 200))
        val cut = started(home)
        assertEquals(FreehandCropActivity::class.java.name, cut.component!!.className)
        val square = BitmapFactory.decodeFile(cut.getParcelableExtra<Uri>(Constants.Extra.START_IMG_URI.value)!!.path)
        assertEquals(listOf(200, 200), listOf(square.width, square.height))
    }

    @Test
    fun cancelledCropStaysHome() {
        signedIn(planId = Constants.Plan.Premium.id)
        val home = start(HomeActivity::class.java)
        home.click(R.id.ivMimix)
        val forResult = shadowOf(home).nextStartedActivityForResult
        // The queue is cleared so that the null check further down only sees activities started
        // after the cancel.
        shadowOf(home).clearNextStartedActivities()
        shadowOf(home).receiveResult(forResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun tutorialListsFiveSteps() {
        signedIn()
        val home = start(HomeActivity::class.java)
        home.click(R.id.btnTutorial)
        val tutorial = start(TutorialActivity::class.java, started(home))
        assertEquals(5, tutorial.findViewById<RecyclerView>(R.id.rvTutorial).adapter!!.itemCount)
    }

    @Test
    fun homeWalkthroughShowsThreeStepsAndIsSavedOnTheLast() {
        signedIn(seen = false)
        val home = start(HomeActivity::class.java)
        // The first two top OK taps give two hints. hasSeenHome stays false until the bottom OK on
        // the third step.
        val hints = home.walkThrough(R.id.btnOKTop, R.id.btnOKTop)
        assertFalse(tutorial().hasSeenHome)
        assertEquals(listOf(R.string.home_tutorial_1, R.string.home_tutorial_2, R.string.home_tutorial_3).map { home.getString(it) },
            hints + home.walkThrough(R.id.btnOKBottom))
        assertNull(home.findViewById(R.id.clTutorial))
        assertTrue(tutorial().hasSeenHome)
        // A new Home started after the flag is saved shows no overlay.
        assertNull(start(HomeActivity::class.java).findViewById(R.id.clTutorial))
    }
}

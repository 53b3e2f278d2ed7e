/*
 * Checks the save screen for premium, trial and free users, the upgrade from the premium offer and
 * the share walkthrough. Before each test the public folders are pointed at the external storage
 * root, so saved files can be listed under Pictures/Mimix. saveScreen grants storage unless told
 * not to and opens the screen with a 200x200 picture. save clicks the button and then advances the
 * main looper, which lets the save finish before the test asserts. Watermark checks read the pixel
 * at (100, 100), the centre of that picture, and depend on the edit being black.
 */
package com.privarel

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.privarel.activity.HomeActivity
import com.privarel.activity.PlanActivity
import com.privarel.activity.SaveActivity
import com.privarel.utils.Constants
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

class SaveTest : AppTest() {

    /** One external storage, as on a device: Robolectric keeps the public folders apart from it. */
    @Before
    fun oneExternalStorage() = ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())

    private fun saveScreen(storageAllowed: Boolean = true): SaveActivity {
        // Permission is granted before the activity starts, so the screen comes up already allowed
        // to write.
        if (storageAllowed) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val intent = Intent(app, SaveActivity::class.java).putExtra("imageEdited", picture(200, 200).path)
        return start(SaveActivity::class.java, intent)
    }

    private fun SaveActivity.save() {
        click(R.id.btnSave)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /**
     * orEmpty turns a missing folder into an empty list, so counts start at 0 rather than failing.
     */
    private fun gallery() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Mimix").listFiles().orEmpty().toList()

    /** Whether the watermark's light centre lies over the black edit. */
    private fun Bitmap.isWatermarked() = getPixel(100, 100) and 0xffffff != 0

    /**
     * Decodes the gallery file with the greatest name and checks its centre pixel.
     */
    private fun savedIsWatermarked() = BitmapFactory.decodeFile(gallery().maxByOrNull { it.name }!!.path).isWatermarked()

    private fun SaveActivity.previewIsWatermarked() =
        (findViewById<ImageView>(R.id.ivPreview).drawable as BitmapDrawable).bitmap.isWatermarked()

    @Test
    fun premiumSavesAsIsSharesTheFileAndGoesHome() {
        signedIn(planId = Constants.Plan.Premium.id)
        val save = saveScreen()
        assertEquals(save.getString(R.string.save_btn_title_premium), save.text(R.id.tvSaveTitle))
        assertEquals(View.GONE, save.findViewById<View>(R.id.btnPremium).visibility)
        assertFalse(save.previewIsWatermarked())
        // The file count before saving proves that exactly one file was added.
        val before = gallery().size
        save.save()
        assertEquals(save.getString(R.string.save_btn_success), save.text(R.id.tvSaveTitle))
        assertEquals(before + 1, gallery().size)
        assertFalse(savedIsWatermarked())

        save.click(R.id.clActionRight)
        val share = shadowOf(save).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared stream must be a content uri from the app's file provider.
        assertEquals(listOf("content", "com.privarel.fileprovider"), listOf(uri.scheme, uri.authority))
        // The shared uri's path must end with the name of one of the saved gallery files.
        assertTrue(gallery().any { uri.path!!.endsWith(it.name) })

        save.onBackPressed()
        // Back from the save screen starts Home.
        assertEquals(HomeActivity::class.java.name, started(save).component!!.className)
    }

    @Test
    fun trialSavesAsIsAndSpendsOneTrial() {
        val account = signedIn(trials = 2)
        val save = saveScreen()
        // The subtitle shows the remaining trials.
        assertEquals("2 trials left", save.text(R.id.tvSaveSubTitle))
        assertFalse(save.previewIsWatermarked())
        save.save()
        // Spending a trial happens later than the save, so the test polls prefs until the count
        // drops from 2 to 1. The account must then agree.
        waitFor { prefs.trialCount == 1 }
        assertEquals(1, account.trialCount)
        assertEquals(save.getString(R.string.save_btn_success), save.text(R.id.tvSaveTitle))
    }

    @Test
    fun freeUserSeesTheWatermarkAndSavingAsksForStorageFirst() {
        signedIn()
        val save = saveScreen(storageAllowed = false)
        assertTrue(save.previewIsWatermarked())
        save.save()
        // Without permission the first save only asks for WRITE_EXTERNAL_STORAGE.
        assertTrue(shadowOf(save).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        // An empty answer leaves the free title in place and saves nothing.
        save.onRequestPermissionsResult(1, emptyArray(), IntArray(0))
        assertEquals(save.getString(R.string.save_btn_title_free), save.text(R.id.tvSaveTitle))

        // Once permission is granted, the next save succeeds, and a free user's file keeps the
        // watermark.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        save.save()
        assertEquals(save.getString(R.string.save_btn_success), save.text(R.id.tvSaveTitle))
        assertTrue(savedIsWatermarked())
    }

    @Test
    fun premiumOfferRebuildsTheScreenAfterPaying() {
        signedIn()
        val save = saveScreen()
        save.click(R.id.btnPremium)
        val plans = shadowOf(save).nextStartedActivityForResult
        assertEquals(PlanActivity::class.java.name, plans.intent.component!!.className)
        // The premium plan is stored before the OK result is delivered, so the rebuilt screen
        // reads it.
        prefs.planId = Constants.Plan.Premium.id
        // The plans screen answers with Constants.Result.OK.value as its result code.
        shadowOf(save).receiveResult(plans.intent, Constants.Result.OK.value, null)
        assertEquals(View.GONE, save.findViewById<View>(R.id.btnPremium).visibility)
        assertEquals(save.getString(R.string.save_btn_title_premium), save.text(R.id.tvSaveTitle))
    }

    @Test
    fun shareWalkthroughShowsAfterSavingAndSavesItsFlag() {
        signedIn(planId = Constants.Plan.Premium.id, seen = false)
        val save = saveScreen()
        save.save()
        // The share walkthrough appears only after a save and has one step.
        assertEquals(listOf(save.getString(R.string.save_tutorial_1)), save.walkThrough(R.id.btnOKTop))
        assertTrue(tutorial().hasSeenShare)
        val again = saveScreen()
        again.save()
        // A second save screen, opened after the flag is saved, shows no overlay even after
        // saving.
        assertEquals(null, again.findViewById(R.id.clTutorial))
    }
}

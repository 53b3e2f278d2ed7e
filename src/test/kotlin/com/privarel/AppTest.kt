package com.privarel

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.privarel.activity.ImageEditorActivity
import com.privarel.backend.BackendStandIn
import com.privarel.model.ShowCaseTutorial
import com.privarel.utils.Constants
import com.privarel.utils.ImageActor
import com.privarel.utils.Prefs
import com.privarel.view.CanvasImageEditor
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog

/** One backend stand-in for the run; the app's API setting points at it before Url is read. */
object Server {
    val backend: BackendStandIn = BackendStandIn().start().also { System.setProperty("privarel.api.host", it.address) }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val backend = Server.backend
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = Prefs(app)

    /** Runs the main looper until the app's answer from the backend has arrived. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(app, type)).setup().get()

    /** The next activity the screen started, once it has. */
    fun started(activity: Activity): Intent {
        var next: Intent? = null
        waitFor { next = shadowOf(activity).nextStartedActivity; next != null }
        return next!!
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun dialogMessage(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Answers each walkthrough step with its OK button and gives back the hints that were shown. */
    fun Activity.walkThrough(vararg okButtons: Int): List<String> = okButtons.map { ok ->
        val hint = text(if (ok == R.id.btnOKTop) R.id.tvTutorialHintTop else R.id.tvTutorialHintBottom)
        click(ok)
        hint
    }

    fun tutorial(): ShowCaseTutorial = Gson().fromJson(prefs.tutorialJsonString, ShowCaseTutorial::class.java)

    /** Taps a button of the newest dialog, whichever AlertDialog class the screen built it with. */
    fun clickDialogButton(which: Int) {
        val dialog = ShadowDialog.getLatestDialog()
        val button = if (dialog is android.app.AlertDialog) dialog.getButton(which) else (dialog as AlertDialog).getButton(which)
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** One touch event with a finger at each point. */
    fun touch(view: View, action: Int, vararg points: Pair<Float, Float>) {
        val time = SystemClock.uptimeMillis()
        val properties = points.indices.map { MotionEvent.PointerProperties().also { p -> p.id = it } }.toTypedArray()
        val coords = points.map { (x, y) -> MotionEvent.PointerCoords().also { it.x = x; it.y = y } }.toTypedArray()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /** One finger put down at the first point, moved through the others and lifted at the last. */
    fun stroke(view: View, vararg points: Pair<Float, Float>) = points.forEachIndexed { i, point ->
        touch(view, when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }, point)
    }

    /** The editor on a 100 x 100 face over a 300 x 600 background, drawn once as the screen would. */
    fun editorScreen(background: Uri = picture(300, 600)): ImageEditorActivity {
        val intent = Intent(app, ImageEditorActivity::class.java)
            .putExtra(Constants.Extra.FACE_URI.value, picture(100, 100))
            .putExtra(Constants.Extra.BACKGROUND_URI.value, background)
        return start(ImageEditorActivity::class.java, intent).also { it.canvas().getCanvasAsBitmap() }
    }

    fun ImageEditorActivity.canvas() = findViewById<FrameLayout>(R.id.flCanvas).getChildAt(1) as CanvasImageEditor

    fun CanvasImageEditor.actor(name: String) =
        CanvasImageEditor::class.java.getDeclaredField(name).also { it.isAccessible = true }.get(this) as ImageActor

    /** A browser that opens url, so that BaseActivity.openUrl finds a handler. */
    fun browserFor(url: String) {
        val browser = ResolveInfo()
        browser.activityInfo = ActivityInfo().also {
            it.packageName = "org.browser"
            it.name = "org.browser.Main"
            it.applicationInfo = ApplicationInfo().also { info -> info.packageName = "org.browser" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser)
    }

    /** A new account at the backend whose session the app holds, walkthroughs seen unless told. */
    fun signedIn(planId: Int = BackendStandIn.FREE, trials: Int = 0, seen: Boolean = true): BackendStandIn.Account {
        val account = backend.register("Ana Lopez", "ana" + System.nanoTime() + "@mail.example", "secret1")
        account.planId = planId
        account.trialCount = trials
        prefs.also {
            it.session = true
            it.username = account.name
            it.email = account.email
            it.apiToken = account.apiToken
            it.planId = planId
            it.trialCount = trials
            it.tutorialJsonString = Gson().toJson(ShowCaseTutorial(seen, seen, seen, seen, seen, seen))
        }
        return account
    }

    /** A real PNG picture on disk, as a gallery hands one on; MediaStore under Robolectric reads its size from the hint. */
    fun picture(width: Int, height: Int): Uri {
        val file = File.createTempFile("picture", ".png", app.cacheDir)
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file)
        return Uri.fromFile(file).also { ShadowBitmapFactory.provideWidthAndHeightHints(it, width, height) }
    }
}

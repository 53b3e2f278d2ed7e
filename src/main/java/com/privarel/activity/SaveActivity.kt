/*
 * Shows an edited image, saves it to the gallery and then offers to share it. What is previewed
 * and saved depends on the stored plan. Premium users save the image unchanged. Users with trials
 * left also save it unchanged and then post a consume-trial request. Everyone else sees and saves
 * the image with a tiled watermark. A successful save switches the screen into a share state
 * through view tags and visibility: save is disabled, back leads home, the share action appears
 * and a one-time tutorial may show. A successful payment result clears those tags and rebuilds the
 * screen through setComponents.
 */
package com.privarel.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.github.florent37.tutoshowcase.TutoShowcase
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.privarel.R
import com.privarel.activity.base.BaseActivity
import com.privarel.model.ShowCaseTutorial
import com.privarel.model.User
import com.privarel.utils.Constants.Plan
import com.privarel.utils.Constants.Result
import com.privarel.utils.ImageUtil
import com.privarel.utils.OkHttpRequest
import com.privarel.utils.Url
import com.privarel.utils.toBitmap
import com.watermark.androidwm_light.WatermarkBuilder
import com.watermark.androidwm_light.bean.WatermarkImage
import java.io.File
import java.io.IOException
import kotlinx.android.synthetic.main.activity_save.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SaveActivity : BaseActivity() {

    /**
     * Used only to write the watermarked temp file for sharing on the free plan.
     */
    private val imgUtil = ImageUtil()
    /**
     * File Uri of the edited image. It is the source for the preview, every save, and sharing on
     * the premium and trial plans.
     */
    lateinit var imgUri: Uri
    /**
     * Uri handed to the share intent. saveImage sets it to the gallery file, or generateFinalUri
     * sets it if share is tapped first. It is reset to null when storage permission is missing.
     */
    private var finalImgUri: Uri? = null
    /**
     * Assigned in initTutorial and dismissed from its own OK listener, so it is always set before
     * that click can happen.
     */
    private lateinit var tutorialShowCase: TutoShowcase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save)
        // Starting this activity without extras throws here; the "imageEdited" string is used as a
        // file path.
        val chosenImageString = intent.extras!!.getString("imageEdited")
        imgUri = Uri.fromFile(File(chosenImageString))
        setComponents()
    }

    private fun initTutorial() {
        // Circles btnShare with the tutorial overlay. Pressing OK records hasSeenShare in the
        // stored tutorial JSON so saveImage will not show it again. It also disables the button to
        // ignore repeat taps, then dismisses.
        tutorialShowCase = TutoShowcase.from(this)
            .setContentView(R.layout.tuto_demo)
            .withDismissView(R.id.btnOKTop)
            .on(R.id.btnShare)
            .addCircle()
            .withBorder()
            .show()
            .onClickContentView(R.id.clTutorial, null)
            .onClickContentView(R.id.btnOKTop, View.OnClickListener {
                val showCaseTutorial =
                    Gson().fromJson(prefs.tutorialJsonString, ShowCaseTutorial::class.java)
                showCaseTutorial.hasSeenShare = true
                prefs.tutorialJsonString = Gson().toJson(showCaseTutorial)
                findViewById<Button>(R.id.btnOKTop).isEnabled = false
                tutorialShowCase.dismiss()
            })
        findViewById<ConstraintLayout>(R.id.clTutorialTop).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.clTutorialBottom).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tvTutorialHintTop).text = getString(R.string.save_tutorial_1)
    }

    override fun setComponents() {
        // FLAG_SECURE keeps the window contents out of screenshots and non-secure displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        tvActionHeader.text = getString(R.string.save_header)
        ivActionLeft.setImageResource(R.drawable.ic_tool_arrow_back)
        clActionLeft.visibility = View.VISIBLE
        ivActionRight.setImageResource(R.drawable.ic_tool_share)
        // The share action stays invisible until saveImage succeeds and makes it visible.
        clActionRight.visibility = View.INVISIBLE
        ivSave.setImageDrawable(getDrawable(R.drawable.ic_tool_download))
        clActionLeft.setOnClickListener {
            onBackPressed()
        }
        clActionRight.setOnClickListener {
            if (clActionRight.visibility == View.VISIBLE) {
                // Share tapped before any save leaves finalImgUri null, so one is built from the
                // current plan first.
                if (finalImgUri == null) {
                    generateFinalUri()
                }
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                // A FileProvider content Uri with a read grant lets the receiving app open the
                // file without storage permission of its own.
                val uri = FileProvider.getUriForFile(
                    this,
                    Url.provider,
                    File(finalImgUri!!.path)
                )
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                shareIntent.type = "image/jpeg"
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(shareIntent)
            }
        }
        // Three cases, checked in order: premium, trials remaining, otherwise free. For example,
        // trialCount 2 lands in the middle branch and passes 2 both as the plural selector and as
        // the format argument.
        if (prefs.planId == Plan.Premium.id) {
            ivPreview.setImageURI(imgUri)
            btnPremium.visibility = View.GONE
            // A tag of true means the image was already saved, so the premium title must not
            // overwrite the success text.
            if (btnSave.tag != true) {
                tvSaveTitle.text = getString(R.string.save_btn_title_premium)
            }
            tvSaveTitle.gravity = Gravity.CENTER_VERTICAL
            tvSaveSubTitle.visibility = View.GONE
        } else if (prefs.trialCount > 0) {
            ivPreview.setImageURI(imgUri)
            tvSaveTitle.text = getString(R.string.save_btn_title_free_trial)
            tvSaveSubTitle.text = resources.getQuantityString(
                R.plurals.save_btn_subtitle_free_trial,
                prefs.trialCount,
                prefs.trialCount
            )
            tvPremiumTitle.text = getString(R.string.save_btn_title_premium_offer)
            tvPremiumSubTitle.text = getString(R.string.save_btn_subtitle_premium_offer)
        } else {
            // Free users only ever see the watermarked bitmap; imgUri itself is not shown.
            ivPreview.setImageBitmap(previewImageWatermark(imgUri.toBitmap(this)))
            tvSaveTitle.text = getString(R.string.save_btn_title_free)
            tvSaveTitle.gravity = Gravity.CENTER_VERTICAL
            tvSaveSubTitle.visibility = View.GONE
            tvPremiumTitle.text = getString(R.string.save_btn_title_premium_offer)
            tvPremiumSubTitle.text = getString(R.string.save_btn_subtitle_premium_offer)
        }
        btnSave.setOnClickListener {
            // The tag guard turns further taps into no-ops after a successful save.
            if (btnSave.tag != true) {
                showLoading()
                // The save runs 300 ms later on the same main-thread Handler, after showLoading
                // has returned; bitmap decoding and saving happen on that thread.
                Handler().postDelayed({
                    if (prefs.planId == Plan.Premium.id) {
                        val bitmap = imgUri.toBitmap(this)
                        val status = saveImage(bitmap)
                        if (status)
                            hideLoading()
                    } else if (prefs.trialCount > 0) {
                        val bitmap = imgUri.toBitmap(this)
                        val status = saveImage(bitmap)
                        if (status)
                            // On the trial path, loading is hidden inside requestConsumeTrial's
                            // callbacks rather than here.
                            requestConsumeTrial()
                    } else {
                        val bitmap = imgUri.toBitmap(this)
                        val status = saveImageWatermark(bitmap)
                        if (status)
                            hideLoading()
                    }
                }, 300)
            }
        }
        btnPremium.setOnClickListener {
            // The outcome arrives in onActivityResult under the same Result.PAYMENT request code.
            startActivityForResult(Intent(this, PlanActivity::class.java), Result.PAYMENT.value)
        }
    }

    private fun generateFinalUri() {
        // Premium and trial users share the unwatermarked source file. Free users share a new temp
        // file holding the watermarked bitmap.
        finalImgUri = if (prefs.planId == Plan.Premium.id || prefs.trialCount > 0) {
            imgUri
        } else {
            Uri.fromFile(
                imgUtil.createTempImage(previewImageWatermark(imgUri.toBitmap(this)), this, true)
            )
        }
    }

    //Single save
    fun saveImage(finalBitmap: Bitmap): Boolean {
        // Writes the bitmap to the gallery and switches the UI to the saved/share state, then
        // returns true. Without permission it launches the request, hides loading and returns
        // false, leaving the tags unset so another tap retries.
        if (isStoragePermissionGranted()) {
            finalImgUri = Uri.fromFile(ImageUtil().saveBitmapGallery(finalBitmap, contentResolver))
            ivSave.setImageDrawable(getDrawable(R.drawable.ic_tool_checked))
            btnSave.setBackgroundColor(resources.getColor(R.color.transparent))
            tvSaveTitle.text = getString(R.string.save_btn_success)
            tvSaveTitle.gravity = Gravity.CENTER_VERTICAL
            tvSaveSubTitle.visibility = View.GONE
            clActionRight.visibility = View.VISIBLE
            ivActionLeft.setImageDrawable(getDrawable(R.drawable.ic_tool_home))
            // With this tag set, onBackPressed goes to HomeActivity instead of popping.
            clActionLeft.tag = true
            tvActionHeader.text = getString(R.string.save_share_header)
            btnSave.tag = true
            // The stored tutorial JSON is parsed on every save, but the tutorial is shown only
            // while hasSeenShare is false.
            val showCaseTutorial =
                Gson().fromJson(prefs.tutorialJsonString, ShowCaseTutorial::class.java)
            if (!showCaseTutorial.hasSeenShare)
                initTutorial()
            return true
        } else {
            hideLoading()
            finalImgUri = null
            return false
        }
    }

    //Single save
    fun saveImageWatermark(bitmap: Bitmap): Boolean {
        // Tiles bg_tile_watermark from the top-left corner at full size over the bitmap and saves
        // the result through saveImage. It returns true whatever saveImage returns.
        val image =
            WatermarkImage(this, R.drawable.bg_tile_watermark)
                .setPositionX(0.0)
                .setPositionY(0.0)
                .setSize(1.0)

        val watermark =
            WatermarkBuilder.create(this, bitmap)
                .loadWatermarkImage(image)
                .watermark
        saveImage(watermark.outputImage)
        return true
    }

    private fun previewImageWatermark(bitmap: Bitmap): Bitmap {
        // The watermark is the same as in saveImageWatermark, but the bitmap is only returned. It
        // serves the free-plan preview and the shared temp file.
        val image =
            WatermarkImage(this, R.drawable.bg_tile_watermark)
                .setPositionX(0.0)
                .setPositionY(0.0)
                .setSize(1.0)

        return WatermarkBuilder.create(this, bitmap)
            .loadWatermarkImage(image)
            .watermark
            .outputImage
    }

    //check run time writing permission for sdk version 23 or above
    private fun isStoragePermissionGranted(): Boolean {
        // Runtime permission checks apply from API 23; earlier versions grant storage permission
        // at install. The request code 1 is not checked in onRequestPermissionsResult.
        return if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                Log.v("SAVE_SCREEN", "Permission is granted")
                true
            } else {
                Log.v("SAVE_SCREEN", "Permission is revoked")
                hideLoading()
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1
                )
                showLoading()
                false
            }
        } else {
            Log.v("SAVE_SCREEN", "Permission is granted")
            true
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.v("SAVE_SCREEN", grantResults.getOrNull(0).toString())
        // Only the first result is read; getOrNull avoids an exception when the array is empty, as
        // with a cancelled request. On a grant only the Pictures subfolder is created. The save is
        // not re-run, so the user taps save again.
        if (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) {
            Log.v("SAVE_SCREEN", "Permission: ${permissions[0]}was ${grantResults[0]}")
            // create the app's folder in the public pictures directory
            val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .toString() + File.separator + "Mimix"
            val folderF = File(folder)
            // mkdirs returns false when the folder already exists; the result is ignored.
            folderF.mkdirs()
        }
    }

    fun requestConsumeTrial() {
        // Posts to the consume-trial endpoint with the user's API token. OkHttp invokes these
        // callbacks off the main thread, so all UI work goes through runOnUiThread.
        val request = OkHttpRequest()
        showLoading()
        request.post(
            Url.consumeTrial,
            prefs.apiToken,
            object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    runOnUiThread {
                        hideLoading()
                        showDialog(this@SaveActivity, R.string.error_connection)
                    }
                }

                override fun onResponse(call: Call?, response: Response) {
                    // The body is read on the callback thread, before switching to the UI thread,
                    // and can only be read once.
                    val body = response.body()?.string()
                    runOnUiThread {
                        hideLoading()
                        if (response.isSuccessful) {
                            // A successful reply is expected to carry data.user as a JSON object.
                            // It is mapped to User and passed to login.
                            val ret =
                                JsonParser().parse(body).asJsonObject.get("data").asJsonObject.get(
                                    "user"
                                ).asJsonObject
                            login(
                                Gson().fromJson(
                                    ret,
                                    User::class.java
                                )
                            )
                        } else request.default(this@SaveActivity, response)
                    }
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            Result.PAYMENT.value ->
                if (resultCode == Result.OK.value) {
                    clActionLeft.tag = false
                    btnSave.tag = false
                    setComponents()
                }
        }
    }

    override fun onBackPressed() {
        // After a save, back opens HomeActivity with the task cleared instead of returning to the
        // editor.
        if (clActionLeft.tag == true) {
            val intent = Intent(this, HomeActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )

            startActivity(intent)
        } else super.onBackPressed()
    }
}

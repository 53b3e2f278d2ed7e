/*
 * Home screen that greets the user, animates its central image and starts a square crop of a
 * chosen picture when that image is tapped, then hands the cropped image to FreehandCropActivity.
 * onCreate calls setAdMode before setComponents, so the lateinit interstitial is assigned before
 * any tap can read it. For free-plan users with a loaded interstitial, the ad's close callback
 * starts the crop instead of the tap. A three-step showcase runs unless the tutorial JSON in prefs
 * marks home as seen.
 */
package com.privarel.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.github.florent37.tutoshowcase.TutoShowcase
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.gson.Gson
import com.privarel.R
import com.privarel.activity.base.BaseActivity
import com.privarel.model.ShowCaseTutorial
import com.privarel.utils.Constants
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import kotlinx.android.synthetic.main.activity_home.*

class HomeActivity : BaseActivity() {

    // Reloaded after every close, so the next tap can show an ad again; stays unloaded after a
    // failed load.
    private lateinit var mInterstitialAd: InterstitialAd
    // Holds whichever showcase step is on screen; each step's listener replaces it, so the OK
    // handlers, which read it at click time, dismiss the current step.
    private lateinit var tutorialShowCase: TutoShowcase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        
        requestUser()
        setAdMode()
        setComponents()

        animateView(findViewById<ConstraintLayout>(R.id.clHome))

        // The tutorial flags live in prefs as one JSON string; only hasSeenHome decides whether
        // the walkthrough starts.
        if (!Gson().fromJson(prefs.tutorialJsonString, ShowCaseTutorial::class.java).hasSeenHome) {
            initTutorial()
        }
    }

    // Three-step walkthrough: dismissing each highlight shows the next one
    private fun initTutorial() {
        // Step 1 circles ivMimix and uses the top OK button; its dismissal builds step 2 in
        // onDismissed.
        tutorialShowCase = TutoShowcase.from(this)
                .setContentView(R.layout.tuto_demo)
                .withDismissView(R.id.btnOKTop)
                .on(R.id.ivMimix)
                .addCircle()
                .withBorder()
                .show()
                .onClickContentView(R.id.clTutorial, null)
                .onClickContentView(R.id.btnOKTop, object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The OK button is disabled before dismissing, so further taps on it are
                        // ignored.
                        findViewById<Button>(R.id.btnOKTop).isEnabled = false
                        tutorialShowCase.dismiss()
                    }
                })
                .setListener(object : TutoShowcase.Listener {
                    override fun onDismissed() {
                        // Step 2 circles the settings action, again closed by the top OK button.
                        tutorialShowCase = TutoShowcase.from(this@HomeActivity)
                                .setContentView(R.layout.tuto_demo)
                                .withDismissView(R.id.btnOKTop)
                                .on(R.id.clActionRight)
                                .addCircle()
                                .withBorder()
                                .show()
                                .onClickContentView(R.id.clTutorial, null)
                                .onClickContentView(R.id.btnOKTop, object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        findViewById<Button>(R.id.btnOKTop).isEnabled = false
                                        tutorialShowCase.dismiss()
                                    }
                                })
                                .setListener(object : TutoShowcase.Listener {
                                    override fun onDismissed() {
                                        // Step 3 circles the tutorial button and switches to the
                                        // bottom OK button.
                                        tutorialShowCase = TutoShowcase.from(this@HomeActivity)
                                                .setContentView(R.layout.tuto_demo)
                                                .withDismissView(R.id.btnOKBottom)
                                                .on(R.id.btnTutorial)
                                                .addCircle()
                                                .withBorder()
                                                .show()
                                                .onClickContentView(R.id.clTutorial, null)
                                                .onClickContentView(R.id.btnOKBottom, object : View.OnClickListener {
                                                    override fun onClick(v: View?) {

                                                        // Only this final OK writes hasSeenHome. Re-reading
                                                        // the stored JSON first keeps its other fields
                                                        // unchanged, so only this flag is altered.
                                                        val showCaseTutorial = Gson().fromJson(prefs.tutorialJsonString, ShowCaseTutorial::class.java)
                                                        showCaseTutorial.hasSeenHome = true
                                                        prefs.tutorialJsonString = Gson().toJson(showCaseTutorial)

                                                        findViewById<Button>(R.id.btnOKBottom).isEnabled = false
                                                        tutorialShowCase.dismiss()
                                                    }
                                                })

                                        // These run after show() on each step, so every step sets
                                        // its own panel and hint; step 3 uses the bottom panel to
                                        // match btnOKBottom.
                                        findViewById<ConstraintLayout>(R.id.clTutorialTop).visibility = View.INVISIBLE
                                        findViewById<ConstraintLayout>(R.id.clTutorialBottom).visibility = View.VISIBLE
                                        findViewById<TextView>(R.id.tvTutorialHintBottom).text = getString(R.string.home_tutorial_3)
                                    }
                                })

                        // Step 2 goes back to the top panel with the second hint.
                        findViewById<ConstraintLayout>(R.id.clTutorialTop).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.clTutorialBottom).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.tvTutorialHintTop).text = getString(R.string.home_tutorial_2)
                    }
                })

        // Step 1 text and panel, set right after the first show().
        findViewById<ConstraintLayout>(R.id.clTutorialTop).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.clTutorialBottom).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tvTutorialHintTop).text = getString(R.string.home_tutorial_1)
    }

    private fun setAdMode() {
        // The first ad is requested at once, so it may be loaded by the first tap.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                // The ad replaced the crop launch in the tap handler, so the crop starts here
                // after the user closes it.
                mInterstitialAd.loadAd(AdRequest.Builder().build())
                CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1, 1).start(this@HomeActivity)
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // A failed load is only logged; isLoaded stays false, so taps go straight to the
                // crop.
                Log.d("onAdFailedToLoad", "errorCode: $errorCode")
                super.onAdFailedToLoad(errorCode)
            }
        }
    }

    override fun setComponents() {
        ivMimix.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_heartbeat))
        flPulse.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_beacon))
        // Greeting built from the username stored in prefs.
        tvActionHeader.text = getString(R.string.home_hello_user, prefs.username)
        clActionRight.visibility = View.VISIBLE
        ivActionRight.setImageResource(R.drawable.ic_tool_gear)

        clActionRight.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        btnTutorial.setOnClickListener {
            startActivity(Intent(this, TutorialActivity::class.java))
        }

        ivMimix.setOnClickListener {
            requestUser()
            // The ad shows only when it is loaded and the plan is Free. A paid-plan user with a
            // loaded ad still crops directly, as does a free user whose ad failed.
            if (mInterstitialAd.isLoaded && prefs.planId == Constants.Plan.Free.id) {
                mInterstitialAd.show()
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.")
                // Opens the cropper with guidelines and a fixed 1:1 ratio; the result comes back
                // to onActivityResult.
                CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1, 1).start(this)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes are ignored here.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                Log.d("amd", resultUri.toString())
                // The cropped image's URI is passed under the START_IMG_URI extra key.
                startActivity(Intent(this, FreehandCropActivity::class.java).putExtra(Constants.Extra.START_IMG_URI.value, resultUri))
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.error.printStackTrace()
                // A cancelled crop, neither OK nor the error code, does nothing.
                showDialog(this, R.string.error_request)
            }
        }
    }
}

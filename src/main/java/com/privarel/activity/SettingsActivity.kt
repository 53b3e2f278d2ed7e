/*
 * Shows the settings screen: a toolbar back action, the current plan name, entries for plans,
 * store rating and comments, a version label and sign-out. The plan screen is opened for a result.
 * When it returns with the payment request code and an OK result, setComponents runs again, which
 * reads the plan label from prefs.planId again. Sign-out passes through a confirmation dialog
 * whose positive button calls logout.
 */
package com.privarel.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.privarel.R
import com.privarel.activity.base.BaseActivity
import com.privarel.utils.Constants
import com.privarel.utils.Url

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setComponents()
    }

    override fun setComponents() {
        findViewById<TextView>(R.id.tvActionHeader).text = getString(R.string.settings_header)
        findViewById<ImageView>(R.id.ivActionLeft).setImageDrawable(getDrawable(R.drawable.ic_tool_arrow_back))
        findViewById<ConstraintLayout>(R.id.clActionLeft).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.clActionLeft).setOnClickListener {
            onBackPressed()
        }

        // Only the Plus and Premium ids change the label; any other id leaves whatever text the
        // view already holds.
        if (prefs.planId == Constants.Plan.Plus.id) {
            findViewById<TextView>(R.id.tvPlanName).text = Constants.Plan.Plus.name
        } else if (prefs.planId == Constants.Plan.Premium.id) {
            findViewById<TextView>(R.id.tvPlanName).text = Constants.Plan.Premium.name
        }

        findViewById<LinearLayout>(R.id.llPlans).setOnClickListener {
            // The PAYMENT request code is what onActivityResult checks to decide whether to
            // refresh.
            startActivityForResult(
                Intent(this, PlanActivity::class.java),
                Constants.Result.PAYMENT.value
            )
        }

        findViewById<LinearLayout>(R.id.llRate).setOnClickListener {
            openUrl(Url.store)
        }

        findViewById<LinearLayout>(R.id.llComment).setOnClickListener {
            startActivity(Intent(this, CommentActivity::class.java))
        }

        // The version text is placed into the settings_version format string.
        findViewById<TextView>(R.id.tvVersion).text = getString(R.string.settings_version, "1.0.7")

        findViewById<LinearLayout>(R.id.llLogout).setOnClickListener {
            showLogoutDialog()
        }
    }

    /**
     * The dialog is cancelable, so back or an outside tap closes it without logging out; the
     * negative button only dismisses it.
     */
    private fun showLogoutDialog() {
        AlertDialog.Builder(this, R.style.AppDialogTheme)
            .setTitle(getString(R.string.app_name))
            .setCancelable(true)
            .setMessage(getString(R.string.settings_comment_sign_out_message))
            .setPositiveButton(
                getString(R.string.settings_comment_sign_out)
            ) { _, _ ->
                logout()
            }
            .setNegativeButton(
                getString(R.string.dialog_negative)
            ) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Both codes have to match, so any other result leaves the screen unchanged. Running
     * setComponents again is harmless, because setOnClickListener replaces each earlier listener
     * instead of adding a second one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.Result.PAYMENT.value && resultCode == Constants.Result.OK.value) {
            setComponents()
        }
    }
}

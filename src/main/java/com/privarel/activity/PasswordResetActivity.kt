/*
 * Asks the backend to reset the password for an email address. The send button clears any earlier
 * error and checks the address, and only a valid one is passed to requestPasswordReset. That
 * method posts the address as the only form field; no api token is sent. The answer is handled on
 * the UI thread: a network failure shows a connection error and a success shows a confirmation
 * dialog. Any other status goes to OkHttpRequest.default, which shows the status code.
 */
package com.privarel.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputLayout
import com.privarel.R
import com.privarel.activity.base.BaseActivity
import com.privarel.utils.OkHttpRequest
import com.privarel.utils.Url
import com.privarel.utils.isValidEmail
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class PasswordResetActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_reset)
        setComponents()
    }

    override fun setComponents() {
        findViewById<TextView>(R.id.tvActionHeader).text = getText(R.string.password_reset_header)
        findViewById<ImageView>(R.id.ivActionLeft).setImageResource(R.drawable.ic_tool_arrow_back)
        findViewById<ConstraintLayout>(R.id.clActionLeft).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.clActionLeft).setOnClickListener {
            onBackPressed()
        }

        findViewById<Button>(R.id.btnSend).setOnClickListener {
            findViewById<TextInputLayout>(R.id.tilEmail).error = null
            if (!isValidEmail(findViewById(R.id.etEmail))) {
                findViewById<TextInputLayout>(R.id.tilEmail).error = getString(R.string.error_input_email)
            } else {
                hideKeyboard(this)
                requestPasswordReset(findViewById<EditText>(R.id.etEmail).text.toString().trim())
            }
        }
    }

    private fun requestPasswordReset(email: String) {
        val request = OkHttpRequest()
        showLoading()
        // The map holds only the email, since this route needs no signed-in user.
        request.post(Url.passwordReset, hashMapOf("email" to email), object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                runOnUiThread {
                    hideLoading()
                    showDialog(this@PasswordResetActivity, R.string.error_connection)
                }
            }

            override fun onResponse(call: Call?, response: Response) {
                // Closing the unread body releases the connection; the screen decides only from
                // the status.
                response.body()?.close()
                runOnUiThread {
                    hideLoading()
                    if (response.isSuccessful) {
                        showDialog(this@PasswordResetActivity, R.string.password_reset_success, true)
                    } else {
                        request.default(this@PasswordResetActivity, response)
                    }
                }
            }
        })
    }
}

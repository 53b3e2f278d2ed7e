/*
 * Logs a user in by posting an email and password to the login endpoint and, on success, opens the
 * home screen as a fresh task. The request starts from the login button after the form passes
 * validation, or right away in setup when the launching intent carries an "email" extra. A
 * successful response is parsed from data.user into a User, passed to login, and the stored
 * tutorial state is reset. A 401 shows a credentials error, and any other failure code goes to
 * request.default. Screen updates from the network callback are posted through runOnUiThread.
 */
package com.privarel.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.privarel.R
import com.privarel.activity.base.BaseActivity
import com.privarel.model.ShowCaseTutorial
import com.privarel.model.User
import com.privarel.utils.OkHttpRequest
import com.privarel.utils.Url
import com.privarel.utils.isValidEmail
import com.privarel.utils.isValidPassword

import java.io.IOException

import kotlinx.android.synthetic.main.activity_login.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class LoginActivity : BaseActivity() {

    // ACTIVITY
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // This must come after setContentView, because the synthetic view references resolve
        // against the inflated layout.
        setComponents()
    }

    //  FUNCTIONS
    override fun setComponents() {
        clActionLeft.visibility = View.VISIBLE
        ivActionLeft.setImageResource(R.drawable.ic_tool_arrow_back)
        clActionLeft.setOnClickListener { onBackPressed() }

        tvActionHeader.text = getString(R.string.login_header)

        btnLogin.setOnClickListener {
            if (validateFields()){
                hideKeyboard(this)
                val email = etEmail.text.toString().trim()
                val password = etPassword.text.toString().trim()
                requestLogin(email, password)
            }
        }

        // When another screen passes credentials as extras, login starts at once and skips
        // validateFields, so the form fields are not read.
        if (intent.hasExtra("email")) {
            val email = intent.getStringExtra("email")
            val password = intent.getStringExtra("password")
            requestLogin(email, password)
        }

        btnForgotPassword.setOnClickListener {
            startActivity(Intent(this, PasswordResetActivity::class.java))
        }
    }

    private fun requestLogin(email:String, password: String){

        val request = OkHttpRequest()

        val params = hashMapOf(
            "email" to email,
            "password" to password)

        // Each callback path below calls hideLoading to balance this.
        showLoading()
        request.post(Url.login, params, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                runOnUiThread {
                    hideLoading()
                    showDialog(this@LoginActivity, R.string.error_connection)
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call?, response: Response) {
                hideLoading()
                // The body is read once here, before the UI block, because a response body string
                // can only be consumed one time.
                val jsonString = response.body()?.string()
                runOnUiThread {
                    if (response.isSuccessful) {
                        // The parse expects the shape {"data":{"user":{...}}}; if data or user is
                        // missing, the chained calls throw.
                        val json = JsonParser().parse(jsonString)
                        val data = json.asJsonObject.get("data")
                        val user = data.asJsonObject.get("user").asJsonObject
                        tvActionHeader.text = "UIThread"

                        val currentUser: User = Gson().fromJson(user, User::class.java)
                        login(currentUser)
                        // Saving a new default ShowCaseTutorial resets the tutorial progress on
                        // every login.
                        prefs.tutorialJsonString = Gson().toJson(ShowCaseTutorial())

                        val intent = Intent(this@LoginActivity, HomeActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                    } else when (response.code()) {
                        401 -> showDialog(this@LoginActivity, R.string.error_login)
                        else -> request.default(this@LoginActivity, response)
                    }
                }
            }
        })
    }

    /**
     * Old errors are cleared first so a corrected field stops showing its message. Email is
     * checked before password, and only the first failing field is marked.
     */
    private fun validateFields(): Boolean {
        tilEmail.error = null
        tilPassword.error = null

        if (!etEmail.isValidEmail()) {
            tilEmail.error = getString(R.string.error_input_email)
            return false
        }else if (!etPassword.isValidPassword()) {
            tilPassword.error = getString(R.string.error_input_password)
            return false
        }

        return true
    }
}

/*
 * Collects registration details, validates them one field at a time, posts them to the register
 * endpoint and, on success, opens the login screen with the entered email and password. The
 * register button's handler calls requestRegister only when validateFields returns true, so no
 * request is sent while a field error is showing. OkHttp delivers the callback off the main
 * thread, so every view and dialog change inside it is posted through runOnUiThread. A failed
 * connection shows a dialog, and a non-success response is handed to request.default.
 */
package com.privarel.activity

import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonParser
import com.privarel.R
import com.privarel.activity.base.BaseActivity
import com.privarel.utils.OkHttpRequest
import com.privarel.utils.Url
import com.privarel.utils.appendClickable
import com.privarel.utils.compare
import com.privarel.utils.isEmpty
import com.privarel.utils.isValidEmail
import com.privarel.utils.isValidPassword
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class RegisterActivity : BaseActivity(){

    /**
     * The layout must be set before setComponents, because every findViewById there looks up views
     * in activity_register.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        setComponents()
    }

    override fun setComponents() {
        findViewById<TextView>(R.id.tvActionHeader).text = getText(R.string.register_header)
        findViewById<ImageView>(R.id.ivActionLeft).setImageResource(R.drawable.ic_tool_arrow_back)
        findViewById<ConstraintLayout>(R.id.clActionLeft).visibility = View.VISIBLE
        // Tapping the left toolbar area behaves like the system back button.
        findViewById<ConstraintLayout>(R.id.clActionLeft).setOnClickListener {
            onBackPressed()
        }

        initSpannableText()

        findViewById<Button>(R.id.btnRegister).setOnClickListener {
            if (validateFields()) {
                hideKeyboard(this)
                val name = findViewById<EditText>(R.id.etUsername).text.toString().trim()
                val email = findViewById<TextInputEditText>(R.id.etEmail).text.toString().trim()
                val password = findViewById<EditText>(R.id.etPassword).text.toString().trim()
                val passwordConfirmation = findViewById<EditText>(R.id.etPasswordConfirm).text.toString().trim()
                requestRegister(name, email, password, passwordConfirmation)
            }
        }
    }

    private fun requestRegister(name: String, email: String, password: String, passwordConfirmation: String) {
        val request = OkHttpRequest()
        val data = HashMap<String, String>()
        data["name"] = name
        data["email"] = email
        data["password"] = password
        data["password_confirmation"] = passwordConfirmation

        // The loading indicator goes up before the post and is hidden on the UI thread in each
        // callback branch.
        showLoading()
        request.post(Url.register, data, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                runOnUiThread {
                    hideLoading()
                    showDialog(this@RegisterActivity, R.string.error_connection)
                }
            }

            override fun onResponse(call: Call?, response: Response) {
                // OkHttp lets a body be read only once, and reading it here keeps that network
                // read off the main thread; only the resulting string is used inside
                // runOnUiThread.
                val bodyString = response.body()?.string()
                runOnUiThread {
                    hideLoading()
                    if (response.isSuccessful) {
                        // Clearing the fields first loses nothing, because the extras below use
                        // the email and password parameters captured when the request was made.
                        clearFields()
                        // A successful body has to be a JSON object holding an object under
                        // "data"; otherwise Gson throws here on the UI thread.
                        val json = JsonParser().parse(bodyString).asJsonObject
                        json.get("data").asJsonObject
                        val intent = Intent(this@RegisterActivity, LoginActivity::class.java)
                        startActivity(intent.putExtra("email", email).putExtra("password", password))
                    } else {
                        // Every non-success status code is passed to request.default along with
                        // this activity.
                        request.default(this@RegisterActivity, response)
                    }
                }
            }
        })
    }

    /**
     * Builds one text from four string resources: A, then B linked to the terms of use, C, then D
     * linked to the privacy policy. LinkMovementMethod has to be set, or the clickable spans will
     * not receive taps.
     */
    private fun initSpannableText() {
        val stringBuilder = SpannableStringBuilder("")
        stringBuilder.append(getString(R.string.register_term_A))
        appendClickable(stringBuilder, this, getString(R.string.register_term_B), Url.termsOfUse)
        stringBuilder.append(getString(R.string.register_term_C))
        appendClickable(stringBuilder, this, getString(R.string.register_term_D), Url.privacyPolicy)
        findViewById<TextView>(R.id.tvTerminos).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.tvTerminos).text = stringBuilder
    }

    internal fun clearFields() {
        findViewById<EditText>(R.id.etUsername).setText("")
        findViewById<TextInputEditText>(R.id.etEmail).setText("")
        findViewById<EditText>(R.id.etPassword).setText("")
        findViewById<EditText>(R.id.etPasswordConfirm).setText("")
    }

    /**
     * Errors from the previous attempt are cleared first, so a field that has been fixed loses its
     * old message. The checks run in the order email, username, password, confirmation and stop at
     * the first failure, so only one field shows an error at a time. For example, a bad email
     * together with an empty username shows only the email error.
     */
    private fun validateFields(): Boolean {
        findViewById<TextInputLayout>(R.id.tilEmail).error = null
        findViewById<TextInputLayout>(R.id.tilUsername).error = null
        findViewById<TextInputLayout>(R.id.tilPassword).error = null
        findViewById<TextInputLayout>(R.id.tilPasswordConfirm).error = null

        if (!isValidEmail(findViewById(R.id.etEmail))) {
            findViewById<TextInputLayout>(R.id.tilEmail).error = getString(R.string.error_input_email)
            return false
        }

        if (isEmpty(findViewById(R.id.etUsername))) {
            findViewById<TextInputLayout>(R.id.tilUsername).error = getString(R.string.error_input_empty)
            return false
        }

        if (!isValidPassword(findViewById(R.id.etPassword))) {
            findViewById<TextInputLayout>(R.id.tilPassword).error = getString(R.string.error_input_password)
            return false
        }

        // A false result from compare on the password and confirmation fields puts the error on
        // the confirmation layout.
        if (!compare(findViewById(R.id.etPassword), findViewById(R.id.etPasswordConfirm))) {
            findViewById<TextInputLayout>(R.id.tilPasswordConfirm).error = getString(R.string.error_input_password_confirm)
            return false
        }

        return true
    }
}

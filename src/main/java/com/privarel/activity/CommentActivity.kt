/*
 * Sends a comment typed by the user to the backend. setComponents wires the back button and the
 * send button. A click on send checks the field, hides the keyboard and calls requestComment.
 * requestComment posts the text together with the stored api token and shows a loading state until
 * the answer arrives. Both OkHttp callbacks switch to the UI thread to end the loading state. A
 * network failure then shows a connection error, a success a confirmation dialog, and any other
 * status goes to OkHttpRequest.default.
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
import com.privarel.utils.isEmpty
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CommentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setComponents, because every findViewById there looks up
        // views in it.
        setContentView(R.layout.activity_comment)
        setComponents()
    }

    override fun setComponents() {
        findViewById<TextView>(R.id.tvActionHeader).text = getText(R.string.comment_header)
        findViewById<ImageView>(R.id.ivActionLeft).setImageResource(R.drawable.ic_tool_arrow_back)
        findViewById<ConstraintLayout>(R.id.clActionLeft).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.clActionLeft).setOnClickListener {
            onBackPressed()
        }

        findViewById<Button>(R.id.btnSend).setOnClickListener {
            // The old error is cleared first, so that a valid second try does not keep the message
            // from the first one.
            findViewById<TextInputLayout>(R.id.tilComment).error = null
            // isEmpty trims, so a field holding only spaces counts as empty and nothing is sent.
            if (isEmpty(findViewById(R.id.etComment))) {
                findViewById<TextInputLayout>(R.id.tilComment).error = getString(R.string.error_input_empty)
            } else {
                hideKeyboard(this)
                requestComment(findViewById<EditText>(R.id.etComment).text.toString().trim())
            }
        }
    }

    private fun requestComment(comment: String) {
        val request = OkHttpRequest()
        // This post overload adds no Authorization header, so the token travels as a form field; a
        // null token is sent as "".
        val params = hashMapOf("comment" to comment, "api_token" to prefs.apiToken.orEmpty())
        showLoading()
        // OkHttp calls these methods on its own thread, which is why each one wraps its UI work in
        // runOnUiThread.
        request.post(Url.comment, params, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                runOnUiThread {
                    hideLoading()
                    showDialog(this@CommentActivity, R.string.error_connection)
                }
            }

            override fun onResponse(call: Call?, response: Response) {
                // Only the status is needed, so the body is closed unread, which frees the
                // connection.
                response.body()?.close()
                runOnUiThread {
                    hideLoading()
                    if (response.isSuccessful) {
                        showDialog(this@CommentActivity, R.string.comment_success, true)
                    } else {
                        request.default(this@CommentActivity, response)
                    }
                }
            }
        })
    }
}

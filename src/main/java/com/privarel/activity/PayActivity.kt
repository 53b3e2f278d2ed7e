/*
 * Charges a card for the plan it is started with and reports a paid result to the screen that
 * started it. onCreate reads the plan before setComponents fills in its name and price. The pay
 * button strips the spaces from the card number and asks Utils.paymentMethod which card type it
 * is. A number that matches no type only gets a field error; any other number goes to requestPay.
 * There the card fields and api token are posted as form data. A success logs in the returned user
 * and finishes with an OK result, a 402 shows a declined dialog, and other statuses go to
 * OkHttpRequest.default.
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
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.privarel.R
import com.privarel.activity.base.BaseActivity
import com.privarel.model.Plan
import com.privarel.model.User
import com.privarel.utils.Constants
import com.privarel.utils.OkHttpRequest
import com.privarel.utils.Url
import com.privarel.utils.Utils
import com.privarel.utils.toDollar
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Pays for the plan that PlanActivity hands on under Constants.Extra.PLAN.
 */
class PayActivity : BaseActivity() {

    /**
     * This is assigned in onCreate before setComponents runs, which reads plan.name and
     * plan.price.
     */
    private lateinit var plan: Plan

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        // The starting intent must carry a serializable Plan under this key; otherwise the cast
        // throws and the screen does not open.
        plan = intent.getSerializableExtra(Constants.Extra.PLAN.value) as Plan
        setComponents()
    }

    override fun setComponents() {
        findViewById<TextView>(R.id.tvActionHeader).text = getText(R.string.pay_header)
        findViewById<ImageView>(R.id.ivActionLeft).setImageResource(R.drawable.ic_tool_arrow_back)
        findViewById<ConstraintLayout>(R.id.clActionLeft).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.clActionLeft).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.tvPayPlanName).text = plan.name
        findViewById<TextView>(R.id.tvPayPlanPrice).text = plan.price.toDollar()

        findViewById<Button>(R.id.btnPay).setOnClickListener {
            // Spaces are removed, so "4111 1111 1111 1111" is checked and sent as
            // "4111111111111111".
            val cardNumber = findViewById<EditText>(R.id.etCardNumber).text.toString().replace(" ", "")
            val method = Utils().paymentMethod(cardNumber)
            findViewById<TextInputLayout>(R.id.tilCardNumber).error = null
            // An unknown card number is refused here and nothing is sent.
            if (method == "INVALID") {
                findViewById<TextInputLayout>(R.id.tilCardNumber).error = getString(R.string.pay_invalid_card)
            } else {
                hideKeyboard(this)
                requestPay(cardNumber, method)
            }
        }
    }

    private fun requestPay(cardNumber: String, method: String) {
        val request = OkHttpRequest()
        // Expiry and CVV are read from their fields at this point and sent trimmed; only the card
        // number was checked before.
        val params = hashMapOf(
            "plan_id" to plan.id.toString(),
            "card_number" to cardNumber,
            "card_expiry" to findViewById<EditText>(R.id.etCardExpiry).text.toString().trim(),
            "card_cvv" to findViewById<EditText>(R.id.etCardCvv).text.toString().trim(),
            "payment_method" to method,
            "api_token" to prefs.apiToken.orEmpty()
        )
        showLoading()
        request.post(Url.pay, params, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                runOnUiThread {
                    hideLoading()
                    showDialog(this@PayActivity, R.string.error_connection)
                }
            }

            override fun onResponse(call: Call?, response: Response) {
                // The body is read here, on the OkHttp thread, because string() does network I/O;
                // the UI block then only uses the string.
                val body = response.body()?.string()
                runOnUiThread {
                    hideLoading()
                    when {
                        response.isSuccessful -> {
                            // A paid answer carries the user with the new plan: {"data":{"user":{...}}}.
                            val user = JsonParser().parse(body).asJsonObject
                                .get("data").asJsonObject.get("user").asJsonObject
                            login(Gson().fromJson(user, User::class.java))
                            // Result.OK carries Activity.RESULT_OK, the code the starting screen
                            // receives together with its PAYMENT request code.
                            setResult(Constants.Result.OK.value)
                            finish()
                        }
                        // A declined card keeps the screen open, so the user can try another card.
                        response.code() == 402 -> showDialog(this@PayActivity, R.string.pay_declined)
                        else -> request.default(this@PayActivity, response)
                    }
                }
            }
        })
    }
}

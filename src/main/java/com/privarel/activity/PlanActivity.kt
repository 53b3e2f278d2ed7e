/*
 * Loads the plan list with the saved API token and offers two of the plans for purchase. The
 * scroll view stays hidden until the response fills in each plan's name and dollar price. Each
 * purchase button starts PayActivity for a result, with the chosen Plan as an extra. A successful
 * payment passes OK back to whoever opened this screen and closes it.
 */
package com.privarel.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.privarel.R
import com.privarel.activity.base.BaseActivity
import com.privarel.model.Plan
import com.privarel.utils.Constants
import com.privarel.utils.OkHttpRequest
import com.privarel.utils.Url
import com.privarel.utils.toDollar

import java.io.IOException

import kotlinx.android.synthetic.main.activity_plan.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class PlanActivity : BaseActivity() {

    /**
     * These default Plan objects are replaced when the plans response arrives. Until then, a
     * button would send an empty plan.
     */
    var planPlus = Plan()
    var planPremium = Plan()

    // ACTIVITY
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan)
        setComponents()
        requestPlans()
    }

    // FUNCTIONS
    override fun setComponents() {
        // Hidden until requestPlans succeeds, so no placeholder names or prices are shown.
        scrollView.visibility = View.GONE
        tvActionHeader.text = getString(R.string.plan_header)

        clActionLeft.visibility = View.VISIBLE
        ivActionLeft.setImageResource(R.drawable.ic_tool_arrow_back)
        clActionLeft.setOnClickListener { onBackPressed() }

        btnPlus.setOnClickListener {
            // Both buttons use the same PAYMENT request code, so onActivityResult cannot tell
            // which plan was paid for.
            startActivityForResult(
                Intent(this, PayActivity::class.java)
                    .putExtra(Constants.Extra.PLAN.value, planPlus),
                Constants.Result.PAYMENT.value)
        }
        btnPremium.setOnClickListener {
            startActivityForResult(
                Intent(this, PayActivity::class.java)
                    .putExtra(Constants.Extra.PLAN.value, planPremium),
                Constants.Result.PAYMENT.value)
        }
    }

    /**
     * Only a PAYMENT result of OK is acted on. A cancelled or other result leaves this screen open
     * for another choice.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == Constants.Result.PAYMENT.value) {
            when (resultCode) {
                Constants.Result.OK.value -> {
                    setResult(Constants.Result.OK.value)
                    finish()
                }
            }
        }
    }

    private fun requestPlans(){
        val request = OkHttpRequest()
        showLoading()
        // This is an authorized GET that sends prefs.apiToken with the request.
        request.get(Url.plans,
            prefs.apiToken,
            object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    runOnUiThread {
                        hideLoading()
                        showDialog(this@PlanActivity, R.string.error_connection, true)
                    }
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call?, response: Response) {
                    val jsonString = response.body()?.string()
                    runOnUiThread {
                        hideLoading()
                        if (response.isSuccessful) {
                            // The plans are expected in a top-level "data" array.
                            val jsonArray = JsonParser().parse(jsonString).asJsonObject
                                .get("data").asJsonArray

                            // Array index 1 is taken as Plus and index 2 as Premium, and index 0
                            // is never read. An array with fewer than three entries throws here.
                            planPlus = Gson().fromJson(jsonArray[1], Plan::class.java)
                            planPremium = Gson().fromJson(jsonArray[2], Plan::class.java)

                            tvPlusTitle.text = planPlus.name
                            tvPlusPrice.text = planPlus.price.toDollar()
                            tvPremiumTitle.text = planPremium.name
                            tvPremiumPrice.text = planPremium.price.toDollar()
                            // The content is shown only after both plans are bound.
                            scrollView.visibility = View.VISIBLE
                        } else
                            request.default(this@PlanActivity, response)
                    }
                }
            }
        )
    }
}

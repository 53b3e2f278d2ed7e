package com.privarel

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import com.google.android.material.textfield.TextInputLayout
import com.privarel.activity.CommentActivity
import com.privarel.activity.PayActivity
import com.privarel.activity.PlanActivity
import com.privarel.activity.SettingsActivity
import com.privarel.activity.SocialLoginActivity
import com.privarel.model.Plan
import com.privarel.utils.Constants
import com.privarel.utils.Url
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {

    @Test
    fun settingsShowPlanVersionRateAndLogOut() {
        // The settings screen takes the plan name from prefs, so changing prefs.planId and
        // starting the screen again shows the new name.
        signedIn(planId = Constants.Plan.Plus.id)
        val settings = start(SettingsActivity::class.java)
        assertEquals("Plus", settings.text(R.id.tvPlanName))
        assertEquals("Version 1.0.7", settings.text(R.id.tvVersion))
        prefs.planId = Constants.Plan.Premium.id
        assertEquals("Premium", start(SettingsActivity::class.java).text(R.id.tvPlanName))

        // Without a registered handler for this URL, the rate click would find no activity to
        // open.
        browserFor(Url.store)
        settings.click(R.id.llRate)
        assertEquals(Url.store, shadowOf(settings).nextStartedActivity.dataString)

        settings.click(R.id.llLogout)
        // A positive answer to the logout dialog must both end the session in prefs and start the
        // social login screen.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(prefs.session)
        assertEquals(SocialLoginActivity::class.java.name, started(settings).component!!.className)
    }

    @Test
    fun commentReachesTheBackendAndAnEmptyOneIsRefused() {
        signedIn()
        val settings = start(SettingsActivity::class.java)
        settings.click(R.id.llComment)
        // The comment screen is started with the intent that settings itself fired.
        val comment = start(CommentActivity::class.java, started(settings))
        comment.click(R.id.btnSend)
        assertEquals(comment.getString(R.string.error_input_empty), comment.findViewById<TextInputLayout>(R.id.tilComment).error)

        comment.type(R.id.etComment, "Love the scissors")
        comment.click(R.id.btnSend)
        // The send is asynchronous, so the test pumps the looper until the success dialog appears.
        waitFor { dialogMessage() == comment.getString(R.string.comment_success) }
        assertTrue(backend.comments.contains("Love the scissors"))
    }

    @Test
    fun plansShowBothPlansAndAPaidResultClosesWithOk() {
        signedIn()
        val plans = start(PlanActivity::class.java)
        // The plans view becomes visible only once the plans have loaded from the backend.
        waitFor { plans.findViewById<View>(R.id.scrollView).visibility == View.VISIBLE }
        assertEquals(listOf("Plus", "$2.99", "Premium", "$4.99"),
            listOf(R.id.tvPlusTitle, R.id.tvPlusPrice, R.id.tvPremiumTitle, R.id.tvPremiumPrice).map { plans.text(it) })

        plans.click(R.id.btnPremium)
        val pay = shadowOf(plans).nextStartedActivityForResult
        assertEquals(Constants.Result.PAYMENT.value, pay.requestCode)
        assertEquals(Constants.Plan.Premium.id, (pay.intent.getSerializableExtra(Constants.Extra.PLAN.value) as Plan).id)
        // A result of OK for the PAYMENT request must make the plan screen finish with RESULT_OK
        // too.
        shadowOf(plans).receiveResult(pay.intent, Constants.Result.OK.value, null)
        assertTrue(plans.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(plans).resultCode)
    }

    /**
     * This fills and submits the pay form and returns at once; the request may still be in flight.
     */
    private fun payScreen(cardNumber: String): PayActivity {
        val plan = Plan(id = Constants.Plan.Premium.id, name = "Premium", price = 4.99)
        val intent = Intent(app, PayActivity::class.java).putExtra(Constants.Extra.PLAN.value, plan)
        val pay = start(PayActivity::class.java, intent)
        assertEquals(listOf("Premium", "$4.99"), listOf(pay.text(R.id.tvPayPlanName), pay.text(R.id.tvPayPlanPrice)))
        pay.type(R.id.etCardNumber, cardNumber)
        pay.type(R.id.etCardExpiry, "12/29")
        pay.type(R.id.etCardCvv, "123")
        pay.click(R.id.btnPay)
        return pay
    }

    @Test
    fun paymentIsDeclinedByDefaultAndChangesThePlanWhenAllowed() {
        val account = signedIn()
        val declined = payScreen("4111111111111111")
        waitFor { dialogMessage() == declined.getString(R.string.pay_declined) }
        assertFalse(declined.isFinishing)
        assertEquals(Constants.Plan.Free.id, account.planId)

        backend.allowPayments(true)
        try {
            // "5500000000000004" fits the Mastercard pattern: 55 plus two digits, then 12 more.
            val paid = payScreen("5500000000000004")
            waitFor { paid.isFinishing }
            assertEquals(Constants.Result.OK.value, shadowOf(paid).resultCode)
            // A paid plan must show up both in the backend's account and in the app's prefs.
            assertEquals(Constants.Plan.Premium.id, account.planId)
            assertEquals(Constants.Plan.Premium.id, prefs.planId)
        } finally {
            backend.allowPayments(false)
        }
    }

    @Test
    fun invalidCardNumberIsRefusedOnTheScreen() {
        val account = signedIn()
        backend.allowPayments(true)
        try {
            // "1234567890" starts with 1 and fits no card pattern. Payments are allowed here, so
            // the plan staying Free after the pause shows that no request was sent.
            val pay = payScreen("1234567890")
            assertEquals(pay.getString(R.string.pay_invalid_card), pay.findViewById<TextInputLayout>(R.id.tilCardNumber).error)
            Thread.sleep(200)
            assertFalse(pay.isFinishing)
            assertEquals(Constants.Plan.Free.id, account.planId)
        } finally {
            backend.allowPayments(false)
        }
    }
}

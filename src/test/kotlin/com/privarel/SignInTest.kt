/*
 * Covers the ways in: the launcher's buttons, registration, email login, password reset, and
 * Facebook and Google sign-in. Activities hand off through intents, which the tests catch with
 * started or with a shadow's result queue and then start themselves to continue. The backend's
 * account store is checked next to prefs to confirm what was sent and kept. Answers that arrive
 * late, such as login errors and reset replies, are awaited with waitFor on the dialog message.
 */
package com.privarel

import android.app.Activity
import android.content.Intent
import com.google.android.material.textfield.TextInputLayout
import com.privarel.activity.HomeActivity
import com.privarel.activity.LoginActivity
import com.privarel.activity.PasswordResetActivity
import com.privarel.activity.RegisterActivity
import com.privarel.activity.SocialLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignInTest : AppTest() {

    @Test
    fun launcherOffersFourWaysInAndASavedSessionGoesHome() {
        val launcher = start(SocialLoginActivity::class.java)
        assertEquals("Continue with Facebook", launcher.text(R.id.btnFacebook))
        assertEquals("Continue with Google", launcher.text(R.id.btnGoogle))
        assertEquals("Log in", launcher.text(R.id.btnLogin))
        launcher.click(R.id.btnRegister)
        assertEquals(RegisterActivity::class.java.name, started(launcher).component!!.className)

        // Once a session is saved, the launcher goes straight on to Home.
        signedIn()
        val again = start(SocialLoginActivity::class.java)
        assertEquals(HomeActivity::class.java.name, started(again).component!!.className)
    }

    @Test
    fun registeringCreatesTheAccountAndLogsIn() {
        val register = start(RegisterActivity::class.java)
        register.type(R.id.etUsername, "Bea Ruiz")
        register.type(R.id.etEmail, "bea@mail.example")
        register.type(R.id.etPassword, "secret1")
        register.type(R.id.etPasswordConfirm, "secret1")
        register.click(R.id.btnRegister)

        // Registration hands the email to the login screen and creates the account with the
        // entered name.
        val login = started(register)
        assertEquals("bea@mail.example", login.getStringExtra("email"))
        assertEquals("Bea Ruiz", backend.account("bea@mail.example")!!.name)
        // Starting login from that handoff intent goes on to Home and stores the registered name.
        val loginScreen = start(LoginActivity::class.java, login)
        assertEquals(HomeActivity::class.java.name, started(loginScreen).component!!.className)
        assertEquals("Bea Ruiz", prefs.username)
    }

    @Test
    fun registerShowsOneFieldErrorAtATimeAndSendsNothing() {
        val register = start(RegisterActivity::class.java)
        // Reads a field's error text, which is null once the error is cleared.
        fun error(id: Int) = register.findViewById<TextInputLayout>(id).error?.toString()
        register.type(R.id.etEmail, "not-an-email")
        register.click(R.id.btnRegister)
        // Fields are checked one at a time: the bad email is reported first, before the empty
        // name.
        assertEquals(register.getString(R.string.error_input_email), error(R.id.tilEmail))

        register.type(R.id.etEmail, "cai@mail.example")
        register.click(R.id.btnRegister)
        // Fixing the email clears its error, and the empty username is reported next.
        assertNull(error(R.id.tilEmail))
        assertEquals(register.getString(R.string.error_input_empty), error(R.id.tilUsername))

        register.type(R.id.etUsername, "Cai")
        register.type(R.id.etPassword, "abc")
        register.click(R.id.btnRegister)
        // Three characters are too short for a password.
        assertEquals(register.getString(R.string.error_input_password), error(R.id.tilPassword))

        register.type(R.id.etPassword, "secret1")
        register.type(R.id.etPasswordConfirm, "secret2")
        register.click(R.id.btnRegister)
        // The passwords differ in their last character, so the confirmation fails.
        assertEquals(register.getString(R.string.error_input_password_confirm), error(R.id.tilPasswordConfirm))
        // After all these failures nothing was started and no account exists.
        assertNull(shadowOf(register).nextStartedActivity)
        assertNull(backend.account("cai@mail.example"))
    }

    @Test
    fun loginStoresTheUserAndAWrongPasswordIsRefused() {
        val account = backend.register("Dan Vidal", "dan@mail.example", "secret1")
        val wrong = start(LoginActivity::class.java)
        wrong.type(R.id.etEmail, "dan@mail.example")
        wrong.type(R.id.etPassword, "secret9")
        wrong.click(R.id.btnLogin)
        // A wrong password is refused through a dialog that appears later, so the test polls for
        // it.
        waitFor { dialogMessage() == wrong.getString(R.string.error_login) }

        val login = start(LoginActivity::class.java)
        login.type(R.id.etEmail, "dan@mail.example")
        login.type(R.id.etPassword, "secret1")
        login.click(R.id.btnLogin)
        assertEquals(HomeActivity::class.java.name, started(login).component!!.className)
        assertEquals(listOf("Dan Vidal", "dan@mail.example", account.apiToken), listOf(prefs.username, prefs.email, prefs.apiToken))
        // A fresh login stores plan 1, zero trials and an open session.
        assertEquals(listOf(1, 0, true), listOf(prefs.planId, prefs.trialCount, prefs.session))
    }

    @Test
    fun passwordResetForKnownUnknownAndBadEmail() {
        backend.register("Eva Gil", "eva@mail.example", "secret1")
        val login = start(LoginActivity::class.java)
        login.click(R.id.btnForgotPassword)
        val reset = start(PasswordResetActivity::class.java, started(login))

        reset.type(R.id.etEmail, "eva@")
        reset.click(R.id.btnSend)
        // A malformed email is flagged on the field itself.
        assertEquals(reset.getString(R.string.error_input_email), reset.findViewById<TextInputLayout>(R.id.tilEmail).error)

        reset.type(R.id.etEmail, "nobody@mail.example")
        reset.click(R.id.btnSend)
        // The error for an unknown email only has to start with the request error text, because
        // more detail may follow it.
        waitFor { dialogMessage()?.startsWith(reset.getString(R.string.error_request)) == true }

        reset.type(R.id.etEmail, "eva@mail.example")
        reset.click(R.id.btnSend)
        waitFor { dialogMessage() == reset.getString(R.string.password_reset_success) }
    }

    /** Taps the sign-in button and gives back the intent it started for result. */
    private fun signInStarted(launcher: Activity, button: Int): Intent {
        // Takes the started-for-result intent, then clears the queue so later checks only see
        // activities started after the answer.
        launcher.click(button)
        val intent = shadowOf(launcher).nextStartedActivityForResult.intent
        shadowOf(launcher).clearNextStartedActivities()
        return intent
    }

    /** A cancelled sign-in stays on the launcher; one answered with a token logs in at the backend and opens Home. */
    private fun socialSignIn(button: Int, tokenExtra: String, token: String) {
        val launcher = start(SocialLoginActivity::class.java)
        // A cancelled sign-in starts nothing.
        shadowOf(launcher).receiveResult(signInStarted(launcher, button), Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(launcher).nextStartedActivity)

        // An OK answer carrying the token under the given extra key logs in and opens Home.
        shadowOf(launcher).receiveResult(signInStarted(launcher, button), Activity.RESULT_OK, Intent().putExtra(tokenExtra, token))
        assertEquals(HomeActivity::class.java.name, started(launcher).component!!.className)
        assertTrue(prefs.session)
    }

    @Test
    fun facebookTokenLogsInAndACancelStays() {
        socialSignIn(R.id.btnFacebook, "access_token", "fb-123")
        assertEquals("fb-123@facebook.example", prefs.email)
    }

    @Test
    fun googleTokenLogsInAndACancelStays() {
        socialSignIn(R.id.btnGoogle, "id_token", "g-456")
        assertEquals("g-456@google.example", prefs.email)
    }
}

/*
 * Offers the entry screen for signing in. A user with a saved session goes straight to
 * HomeActivity; otherwise buttons start Facebook or Google sign-in, or open the email login and
 * registration screens. Both social flows end by handing a provider token to requestSocialLogin,
 * which posts it to the server and, on a successful reply, parses the user, calls login and opens
 * HomeActivity. Facebook results reach their callback only because onActivityResult forwards every
 * result to facebookCallbackManager. Google results are picked out by the GOOGLE_SIGN_IN request
 * code.
 */
package com.privarel.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.privarel.R
import com.privarel.activity.base.BaseActivity
import com.privarel.model.ShowCaseTutorial
import com.privarel.model.User
import com.privarel.utils.Constants
import com.privarel.utils.OkHttpRequest
import com.privarel.utils.Url
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SocialLoginActivity : BaseActivity() {
    /**
     * Created in setComponents, so it exists only on the no-session path; onActivityResult feeds
     * it, and it routes the Facebook result to the callback registered in signInFacebook.
     */
    private lateinit var facebookCallbackManager: CallbackManager
    /**
     * Rebuilt on every Google button press in signInGoogle; only its sign-in intent is used here.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_social_login)

        val ivBackground = findViewById<ImageView>(R.id.ivBackground)
        ivBackground.startAnimation(
            AnimationUtils.loadAnimation(
            	this,
            	R.anim.anim_zoom_in_out_infinite
            )
        )
        // Lets the layout extend under the system bars, so the animated background can fill the
        // whole screen.
        window.setFlags(
        	WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
			WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
		)

        // A saved session skips the buttons entirely; CLEAR_TASK together with NEW_TASK empties
        // the back stack, so Back from HomeActivity does not return here.
        if (prefs.session) {
            startActivity(
                Intent(
                    this,
                    HomeActivity::class.java
                ).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
            )
        } else {
            setComponents()
        }
    }

    override fun setComponents() {
        facebookCallbackManager = CallbackManager.Factory.create()
        findViewById<Button>(R.id.btnFacebook).setOnClickListener {
            signInFacebook()
        }
        findViewById<Button>(R.id.btnGoogle).setOnClickListener {
            signInGoogle()
        }
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    LoginActivity::class.java
                )
            )
        }
        findViewById<LinearLayout>(R.id.btnRegister).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    RegisterActivity::class.java
                )
            )
        }
    }

    private fun signInFacebook() {
        // The outcome of this login reaches onActivityResult, which passes it to
        // facebookCallbackManager, which then invokes the callback registered below.
        LoginManager.getInstance().logInWithReadPermissions(
        	this,
			listOf("public_profile", "email")
		)
        LoginManager.getInstance().registerCallback(
        	facebookCallbackManager,
			object : FacebookCallback<LoginResult> {
				override fun onSuccess(loginResult: LoginResult) {
					// The Facebook access token string becomes the social_token sent to the
					// server.
					requestSocialLogin(
						Constants.Social.Facebook.value,
						loginResult.accessToken.token
					)
				}

				// A cancelled Facebook dialog leaves the screen unchanged and shows no message.
				override fun onCancel() {}

				override fun onError(exception: FacebookException) {
					Log.d(
						"amd",
						exception.message
					)
				}
			}
		)
    }

    private fun signInGoogle() {
		// Requesting an ID token with the server id string is what makes account.idToken available
		// in handleGoogleSignIn.
		val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
			.requestIdToken(getString(R.string.google_server_id_token))
			.requestEmail()
			.build()
		mGoogleSignInClient = GoogleSignIn.getClient(
			this,
			googleSignInOptions
		)
		startActivityForResult(
			mGoogleSignInClient.signInIntent,
			Constants.Result.GOOGLE_SIGN_IN.value
		)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to the Facebook manager first; Google results are then matched by the
        // GOOGLE_SIGN_IN request code.
        facebookCallbackManager.onActivityResult(
        	requestCode,
			resultCode,
			data
		)
        super.onActivityResult(
        	requestCode,
			resultCode,
			data
		)
        if (requestCode == Constants.Result.GOOGLE_SIGN_IN.value) {
        	handleGoogleSignIn(GoogleSignIn.getSignedInAccountFromIntent(data))
        }
    }

    private fun handleGoogleSignIn(completedTask: Task<GoogleSignInAccount>) {
        try {
			// getResult throws ApiException when Google sign-in did not succeed, so the catch
			// below is the failure path and no request is sent.
			val account = completedTask.getResult(ApiException::class.java)
			requestSocialLogin(
				Constants.Social.Google.value,
				account!!.idToken!!
			)
        } catch (e: ApiException) {
			Log.d(
				"signInResult",
				"failed code=" + e.statusCode
			)
        }
    }

    private fun requestSocialLogin(social: String, socialToken: String) {
    	val request = OkHttpRequest()
		val params = hashMapOf(
			"social_token" to socialToken
		)
		// The loading indicator is hidden on both the failure and response paths, inside
		// runOnUiThread, because OkHttp callbacks arrive off the main thread.
		showLoading()
		request.post(
			Url.loginSocial(social),
			params,
			object : Callback {
				override fun onFailure(call: Call?, e: IOException?) {
					runOnUiThread {
						hideLoading()
						showDialog(
							this@SocialLoginActivity,
							R.string.error_connection
						)
					}
				}

				override fun onResponse(call: Call?, response: Response){
					// The body is read here, on the callback thread, before switching threads, so
					// the network read stays off the main thread.
					var body = response.body()?.string()
					runOnUiThread {
						hideLoading()
						when {
							response.isSuccessful -> {
								// Expects a reply shaped like {"data": {"user": {...}}}; only the
								// inner user object is mapped into User.
								val json = JsonParser().parse(
									body
								)
									.asJsonObject["data"]
									.asJsonObject["user"]
									.asJsonObject
								val user = Gson().fromJson(
									json,
									User::class.java
								)
								login(user)
								// A new default ShowCaseTutorial is stored as JSON after each
								// successful social login.
								prefs.tutorialJsonString = Gson().toJson(
									ShowCaseTutorial()
								)
								startActivity(
									Intent(
										this@SocialLoginActivity,
										HomeActivity::class.java
									).addFlags(
										Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
									)
								)
							}
							// A 401 shows the login error dialog; any other unsuccessful code is
							// passed to request.default.
							response.code() == 401 -> showDialog(
								this@SocialLoginActivity,
								R.string.error_login
							)
							else -> request.default(
								this@SocialLoginActivity,
								response
							)
						}
					}
				}
			}
		)
    }
}

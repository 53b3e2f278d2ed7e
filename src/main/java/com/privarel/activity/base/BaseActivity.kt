/*
 * Provides a shared base for the app's screens: a preferences store and a progress dialog are
 * created in onCreate, and the helpers for sign-in state, dialogs, loading indicators, the
 * keyboard and background animation rely on them. login copies a User's fields into Prefs and sets
 * the session flag. requestUser fetches the current user with the stored API token and passes the
 * parsed result to login on the UI thread. logout signs out of Facebook and Google, clears the
 * session flag and restarts at SocialLoginActivity in a fresh task. All loading overloads and
 * hideLoading act on the one pDialog field, so a later show or hide affects whichever dialog the
 * last call left there.
 */
package com.privarel.activity.base

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.privarel.R
import com.privarel.activity.SocialLoginActivity
import com.privarel.interfaces.BaseInterface
import com.privarel.model.User
import com.privarel.utils.Constants
import com.privarel.utils.OkHttpRequest
import com.privarel.utils.Prefs
import com.privarel.utils.Url
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Suppresses lint's warning about an activity missing from the manifest; the class is abstract, so
 * only its subclasses are ever started.
 */
@SuppressLint("Registered")
abstract class BaseActivity: AppCompatActivity(), BaseInterface {
  // **************************************
  // Variables
  // **************************************
  lateinit var prefs: Prefs
  /**
   * Shared by every showLoading overload and hideLoading; being lateinit, touching it before
   * onCreate throws UninitializedPropertyAccessException.
   */
  lateinit var pDialog: ProgressDialog
  
  // **************************************
  // Override Methods
  // **************************************
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    
    // Set here, so login, requestUser and logout work only after onCreate has run.
    prefs = Prefs(this)
    // This dark-themed dialog serves the overloads without an activity argument until an overload
    // taking an activity replaces it.
    pDialog = ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK)
  }
  
  // **************************************
  // Public Methods
  // **************************************
  fun pickImageFromGallery() {
    // The chosen image comes back through onActivityResult with request code
    // Constants.Result.GALLERY.value.
    val intent = Intent(Intent.ACTION_PICK)
    intent.type = "image/*"
    startActivityForResult(intent, Constants.Result.GALLERY.value)
  }
  
  fun openUrl(strUrl: String) {
    val uri: Uri = Uri.parse(strUrl)
    val intent = Intent(Intent.ACTION_VIEW, uri)
  
    // resolveActivity returns null when no installed app handles the URI; the call then does
    // nothing instead of throwing ActivityNotFoundException.
    if (intent.resolveActivity(packageManager) != null) {
      startActivity(intent)
    }
  }
  
  /**
   * Only local state changes here, with no network call; the session flag is set after the user
   * fields are copied.
   */
  fun login(user: User) {
    prefs.username = user.name
    prefs.email = user.email
    prefs.apiToken = user.api_token
    prefs.planId = user.plan_id
    prefs.trialCount = user.trial_count
    prefs.session = true
  }
  
  fun logout() {
    LoginManager.getInstance().logOut()
    
    // signOut returns a Task that is not awaited, so the session is cleared and the next screen
    // started before Google sign-out finishes.
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
      .requestIdToken(getString(R.string.google_server_id_token))
      .requestEmail()
      .build()
    
    GoogleSignIn.getClient(this, gso).signOut()
    
    prefs.session = false
    
    // NEW_TASK with CLEAR_TASK removes every activity in the current task, so Back cannot return
    // to a signed-in screen.
    startActivity(Intent(this, SocialLoginActivity::class.java).addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK or
      Intent.FLAG_ACTIVITY_CLEAR_TASK or
      Intent.FLAG_ACTIVITY_CLEAR_TOP
    ))
  }
  
  /**
   * The dialog cannot be cancelled, so only the positive button, which does nothing else, closes
   * it.
   */
  fun showDialog(ctx: Context, message: String) {
    AlertDialog.Builder(ctx, R.style.AppDialogTheme)
      .setTitle(getString(R.string.app_name))
      .setMessage(message)
      .setCancelable(false)
      .setPositiveButton(R.string.dialog_positive, { _: DialogInterface, _: Int -> })
      .show()
  }
  
  /**
   * With pushBack true, pressing the button finishes this activity, not ctx, even when the two
   * differ.
   */
  fun showDialog(ctx: Context, message: String, pushBack: Boolean) {
    AlertDialog.Builder(ctx, R.style.AppDialogTheme)
      .setTitle(getString(R.string.app_name))
      .setMessage(message)
      .setCancelable(false)
      .setPositiveButton(R.string.dialog_positive, { _: DialogInterface, _: Int -> if (pushBack) finish() })
      .show()
  }
  
  fun showDialog(ctx: Context, resId: Int, pushBack: Boolean) {
    AlertDialog.Builder(ctx, R.style.AppDialogTheme)
      .setTitle(getString(R.string.app_name))
      .setMessage(resId)
      .setCancelable(false)
      .setPositiveButton(R.string.dialog_positive, { _: DialogInterface, _: Int -> if (pushBack) finish() })
      .show()
  }
  
  fun showDialog(ctx: Context, resId: Int) {
    AlertDialog.Builder(ctx, R.style.AppDialogTheme)
      .setTitle(getString(R.string.app_name))
      .setMessage(resId)
      .setCancelable(false)
      .setPositiveButton(R.string.dialog_positive, { _: DialogInterface, _: Int -> })
      .show()
  }
  
  fun showLoading(activity: AppCompatActivity) {
    // Replaces the dialog made in onCreate after dismissing the one shown, so hideLoading can
    // dismiss the new one.
    hideLoading()
    pDialog = ProgressDialog(activity)
    pDialog.setCancelable(false)
    pDialog.setMessage(getString(R.string.loading))
    
    if (!pDialog.isShowing) {
      pDialog.show()
    }
  }
  
  /**
   * If the dialog is already showing, only its message changes and it stays on screen.
   */
  fun showLoading() {
    pDialog.setCancelable(false)
    pDialog.setMessage(getString(R.string.loading))
    
    if (!pDialog.isShowing) {
      pDialog.show()
    }
  }
  
  fun showLoading(activity: AppCompatActivity, message: String) {
    // Same replacement as above.
    hideLoading()
    pDialog = ProgressDialog(activity)
    pDialog.setCancelable(false)
    pDialog.setMessage(message)
    
    if (!pDialog.isShowing) {
      pDialog.show()
    }
  }
  
  /**
   * Calling this while the dialog is showing updates its text in place.
   */
  fun showLoading(message: String) {
    pDialog.setCancelable(false)
    pDialog.setMessage(message)
    
    if (!pDialog.isShowing) {
      pDialog.show()
    }
  }
  
  /**
   * Does nothing when the current dialog is not showing.
   */
  fun hideLoading() {
    if (pDialog.isShowing) {
      pDialog.dismiss()
    }
  }
  
  fun hideKeyboard(activity: Activity) {
    val imm: InputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    //Find the currently focused view, so we can grab the correct window token from it.
    var view: View? = activity.currentFocus
    //If no view currently has focus, create a new one, just so we can grab a window token from it
    if (view == null) {
      view = View(activity)
    }
    imm.hideSoftInputFromWindow(view.windowToken, 0)
  }
  
  /**
   * The window token comes from the given view, so that view must be attached to a window.
   */
  fun hideKeyboard(context: Context, view: View) {
    val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
  }
  
  fun requestUser() {
    val client = OkHttpRequest()
    // OkHttp runs this callback on a background thread.
    client.get(Url.user, prefs.apiToken, object: Callback {
      override fun onResponse(call: Call?, response: Response) {
        // The body is read here, off the main thread, because string() does I/O and can consume
        // the body only once; resStr is null when there is no body.
        val resStr = response.body()?.string()
        
        runOnUiThread {
          if (response.isSuccessful) {
            val jp = JsonParser()
            val je = jp.parse(resStr)
            // Expects a response shaped as {"data":{"user":{...}}}; a missing key throws on the UI
            // thread.
            val userObject = je.asJsonObject.get("data").asJsonObject.get("user").asJsonObject
            val user = Gson().fromJson<User>(userObject, User::class.java)
            
            login(user)
          }
        }
      }
      
      // A network failure leaves prefs unchanged and shows nothing to the user.
      override fun onFailure(call: Call, e: IOException) {
        
      }
    })
  }
  
  fun animateView(layout: ConstraintLayout) {
    // The layout background must be an AnimationDrawable, for example an animation-list, or this
    // cast throws ClassCastException; the fade length in milliseconds comes from
    // R.integer.anim_speed.
    val animationDrawable: AnimationDrawable = layout.background as AnimationDrawable
    animationDrawable.setExitFadeDuration(resources.getInteger(R.integer.anim_speed))
    animationDrawable.start()
  }
}

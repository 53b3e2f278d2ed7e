/*
 * Field checks, a clickable link builder and small conversions that the app's screens share. The
 * EditText checks come in pairs: each extension does the work, and a plain function with the same
 * name calls it.
 */
package com.privarel.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import android.widget.EditText
import com.privarel.activity.base.BaseActivity
import java.util.Locale

private const val minPasswordLength = 6

/**
 * The text is trimmed before matching, so surrounding spaces do not fail a valid address.
 */
fun EditText.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(text.toString().trim()).matches()

/**
 * An extension on EditText and a top-level function taking an EditText would compile to the same
 * JVM signature, so the wrapper gets its own JVM name.
 */
@JvmName("isValidEmailField")
fun isValidEmail(editText: EditText): Boolean = editText.isValidEmail()

/**
 * Unlike the other checks this one does not trim, so spaces count toward the 6 characters.
 */
fun EditText.isValidPassword(): Boolean = text.toString().length >= minPasswordLength

@JvmName("isValidPasswordField")
fun isValidPassword(editText: EditText): Boolean = editText.isValidPassword()

fun isEmpty(editText: EditText): Boolean = editText.text.toString().trim().isEmpty()

/**
 * The comparison is exact and untrimmed, so "abc" and "abc " differ.
 */
fun compare(first: EditText, second: EditText): Boolean = first.text.toString() == second.text.toString()

/**
 * Appends text as a link that opens url through the activity.
 */
fun appendClickable(builder: SpannableStringBuilder, activity: BaseActivity, text: String, url: String) {
    // The start is taken before appending, so the span covers only the new text.
    val start = builder.length
    builder.append(text)
    builder.setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) {
            activity.openUrl(url)
        }
    }, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/**
 * Locale.US fixes the decimal point, and rounding gives 2.999 → "$3.00".
 */
fun Double.toDollar(): String = String.format(Locale.US, "$%.2f", this)

fun Uri.toBitmap(context: Context): Bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, this)

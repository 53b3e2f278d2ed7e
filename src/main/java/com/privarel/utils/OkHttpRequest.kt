package com.privarel.utils

import com.privarel.R
import com.privarel.activity.base.BaseActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Sends the app's requests to its backend. Routes that need the user send the api token as a
 * bearer token.
 */
class OkHttpRequest {

    companion object {
        private val client = OkHttpClient()
    }

    fun get(url: String, token: String?, callback: Callback): Call {
        val request = Request.Builder().url(url).header("Authorization", "Bearer $token").get().build()
        return enqueue(request, callback)
    }

    fun post(url: String, token: String?, callback: Callback): Call {
        val request = Request.Builder().url(url).header("Authorization", "Bearer $token")
            .post(FormBody.Builder().build()).build()
        return enqueue(request, callback)
    }

    fun post(url: String, params: HashMap<String, String>, callback: Callback): Call {
        val body = FormBody.Builder()
        params.forEach { (key, value) -> body.add(key, value) }
        return enqueue(Request.Builder().url(url).post(body.build()).build(), callback)
    }

    /**
     * Shows a plain error for an unsuccessful answer that the screen does not handle itself. The
     * screen has already read the body, so it is not read here.
     */
    fun default(activity: BaseActivity, response: Response) {
        activity.runOnUiThread {
            activity.showDialog(activity, activity.getString(R.string.error_request) + " (" + response.code() + ")")
        }
    }

    private fun enqueue(request: Request, callback: Callback): Call {
        val call = client.newCall(request)
        call.enqueue(callback)
        return call
    }

}

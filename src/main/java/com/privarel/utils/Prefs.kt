/*
 * Stores a session flag, username, email, API token, plan id, trial count and a tutorial JSON
 * string in one private SharedPreferences file. Each property reads the file on every get. Each
 * set writes one key through apply(), which queues the disk write asynchronously, while later
 * reads in this process already see the new value.
 */
package com.privarel.utils

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {

    private val prefsFilename: String = "mimix.prefs"
    /**
     * Every Prefs instance opens this same named file, so a value written through one instance is
     * read back by any other.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(prefsFilename, Context.MODE_PRIVATE)

    private val keySession: String = "keySession"
    private val keyUsername: String = "keyUsername"
    private val keyEmail: String = "keyEmail"
    private val keyApiToken: String = "keyApiToken"
    private val keyPlanId: String = "keyPlanId"
    private val keyTrialCount: String = "keyTrialCount"
    private val keyTutorialJsonString: String = "tutorialJsonString"

    var session: Boolean
        get() = prefs.getBoolean(keySession, false)
        set(value) = prefs.edit().putBoolean(keySession, value).apply()

    /**
     * A missing key reads back as an empty string, not null; setting null removes the key, so the
     * next read returns "" again.
     */
    var username: String?
        get() = prefs.getString(keyUsername, "")
        set(value) = prefs.edit().putString(keyUsername, value).apply()

    var email: String?
        get() = prefs.getString(keyEmail, "")
        set(value) = prefs.edit().putString(keyEmail, value).apply()

    var apiToken: String?
        get() = prefs.getString(keyApiToken, "")
        set(value) = prefs.edit().putString(keyApiToken, value).apply()

    var planId: Int
        get() = prefs.getInt(keyPlanId, 0)
        set(value) = prefs.edit().putInt(keyPlanId, value).apply()

    var trialCount: Int
        get() = prefs.getInt(keyTrialCount, 0)
        set(value) = prefs.edit().putInt(keyTrialCount, value).apply()

    var tutorialJsonString: String?
        get() = prefs.getString(keyTutorialJsonString, "")
        set(value) = prefs.edit().putString(keyTutorialJsonString, value).apply()

}

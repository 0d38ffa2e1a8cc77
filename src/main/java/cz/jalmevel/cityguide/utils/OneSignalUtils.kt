/*
 * Returns the OneSignal player id stored in shared preferences under GT_PLAYER_ID. When none is
 * stored, it returns X_ plus a RandomString(32) value; that fallback is not saved, so it differs
 * on each call.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.RandomString
import cz.jalmevel.et_kutils.getAppContext

class OneSignalUtils {
    companion object {
        fun getId(): String {

            val PREFS_ONESIGNAL = OneSignal::class.java.simpleName
            val PREFS_GT_PLAYER_ID = "GT_PLAYER_ID"

            val onesignalSharedPref = getAppContext().getSharedPreferences(PREFS_ONESIGNAL, Context.MODE_PRIVATE)
            return onesignalSharedPref.getString(PREFS_GT_PLAYER_ID, "X_" + RandomString(32).nextString()) ?: "X_" + RandomString(32).nextString()
        }
    }
}

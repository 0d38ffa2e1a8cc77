package cz.jalmevel.cityguide.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import cz.jalmevel.et_kutils.appContext

/** The store of CityguidePrefs (app settings). */
fun createPrefs(): SharedPreferences = appContext.getSharedPreferences("cityguide_prefs", Context.MODE_PRIVATE)

/** The store of CityguidePrefs' survey answers. */
fun createPrefsSurvey(): SharedPreferences = appContext.getSharedPreferences("cityguide_survey_prefs", Context.MODE_PRIVATE)

/**
 * The store of the identity and push-topic data (NiaPrefs, NotificationPrefs), apart from the app
 * settings so that a log-out clearing it leaves the settings as they are.
 */
object Prefs {
    fun getPrefs(): SharedPreferences = appContext.getSharedPreferences("cityguide_account_prefs", Context.MODE_PRIVATE)
}

/** The default preferences of this context (the local notification opt-outs live there). */
@Suppress("DEPRECATION")
fun Context.sharedPrefsOf(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

package cz.jalmevel.et_kutils

import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * The app's default SharedPreferences (the store DevPrefs uses too).
 */
@Suppress("DEPRECATION")
fun createPrefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext)

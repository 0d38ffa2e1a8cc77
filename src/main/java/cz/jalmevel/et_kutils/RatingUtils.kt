/*
 * Counts app launches and keeps the first-launch time in prefs to decide when to ask for a store
 * rating, then opens the store listing. Callers record launches with addRun, query
 * shouldShowDialog, and call setShowAgain(false) to stop further prompts.
 */
package cz.jalmevel.et_kutils

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

import androidx.core.content.edit

import java.util.Date

class RatingUtils {
    companion object {
        /**
         * Created on first access, so createPrefs() runs once per process.
         */
        val prefs by lazy {
            createPrefs()
        }

        /**
         * @param afterDays - days from First run
         * @param afterRuns - number of runs
         * @param and - if true, both options must be true to trigger dialog
         */
        fun shouldShowDialog(afterDays: Int, afterRuns: Int, and: Boolean): Boolean {
            if (!showAgain) return false
            val runs = runs
            // Before any addRun, the first run counts as now.
            val firstRun = firstRun ?: Date()
            // Example: afterRuns 5 with 3 runs recorded makes the result false when and is true,
            // and leaves it to isBefore alone when and is false.
            if (and) {
                return runs >= afterRuns && isBefore(firstRun, Date(), afterDays)
            }
            return runs >= afterRuns || isBefore(firstRun, Date(), afterDays)
        }

        fun addRun() {
            // Writes the read count plus one; only the first call also stores the first-run time,
            // which later calls keep.
            prefs.edit { putInt("runs", runs + 1) }
            saveFirstRun()
        }

        val runs: Int
            get() = prefs.getInt("runs", 0)

        fun setShowAgain(show: Boolean) {
            prefs.edit { putBoolean("showRateDialogAgain", show) }
        }

        private val showAgain: Boolean
            get() = prefs.getBoolean("showRateDialogAgain", true)

        private fun saveFirstRun() {
            if (firstRun == null) {
                prefs.edit { putLong("firstRun", Date().time) }
            }
        }

        val firstRun: Date?
            get() {
                val date = prefs.getLong("firstRun", -1L)
                // -1 marks a first-run date that was never saved.
                return if (date == -1L) {
                    null
                } else {
                    Date(date)
                }
            }

        fun rateAppOnStore(packageName: String = getAppContext().packageName) {
            val uri = Uri.parse("market://details?id=$packageName")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            )
            try {
                getAppContext().startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                getAppContext().startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }
}

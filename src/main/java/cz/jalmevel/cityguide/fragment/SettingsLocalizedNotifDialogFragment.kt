/*
 * Shows a multi-choice dialog of area names taken from the Notifications entries of the settings
 * config. Each row starts ticked when its area is already stored in CityguidePrefs. Ticks stay in
 * a local array until OK, which writes each listed area into or out of the prefs and then tells
 * the delegate. Cancel stores nothing.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.config.Notifications
import cz.jalmevel.cityguide.utils.CityguidePrefs

/**
 * Told when the user changed the areas of the localized notifications.
 */
interface ISettingsLocalizedNotifDialogFragment {
    fun change()
}

/**
 * Picks the areas the localized notifications are wanted for (the localized notification's
 * entries in the settings config). Picks are stored as CityguidePrefs' localized notifs; OK tells
 * the delegate.
 */
class SettingsLocalizedNotifDialogFragment : DialogFragment() {

    /**
     * Set only through setDelegate and never saved in a bundle, so a dialog recreated by the
     * system has no delegate, and OK then tells no one.
     */
    private var delegate: ISettingsLocalizedNotifDialogFragment? = null

    fun setDelegate(delegate: ISettingsLocalizedNotifDialogFragment) {
        this.delegate = delegate
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val areas = areaNames()
        val stored = CityguidePrefs.getLocalizedNotif()
        // A stored area that no longer appears in the config gets no row, and OK leaves it in the
        // prefs because only listed areas are written.
        val checked = BooleanArray(areas.size) { stored.contains(areas[it]) }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.localized_notif_title)
            .setMultiChoiceItems(areas.toTypedArray(), checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton(R.string.ok) { _, _ ->
                areas.forEachIndexed { index, area ->
                    if (checked[index]) CityguidePrefs.addLocalizedNotif(area) else CityguidePrefs.removeLocalizedNotif(area)
                }
                delegate?.change()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    private fun areaNames(): List<String> {
        // Only values that are Notifications count. Null category lists and null names are
        // skipped, and distinct keeps a single row for a name listed under several entries.
        val notifications = c.settingsCategories.map.map { it.second }.filterIsInstance<Notifications>()
        return notifications.flatMap { it.localizedNotification?.categories ?: emptyList() }
            .mapNotNull { it?.name }
            .distinct()
    }

    companion object {
        fun newInstance(): SettingsLocalizedNotifDialogFragment = SettingsLocalizedNotifDialogFragment()
    }
}

package cz.jalmevel.cityguide.model

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.preparator.Option

/**
 * A section control with its options (e.g. the sort types of a SORT control).
 */
class ControlFull : Control() {
    @Relation(parentColumn = "id", entityColumn = "controlId")
    var options: List<Option> = emptyList()

    /** An INFO_DIALOG control: shows its text (value) in a dialog. */
    fun showInfoDialog(fragment: Fragment) {
        val context = fragment.context ?: return
        AlertDialog.Builder(context)
            .setMessage(value ?: "")
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}

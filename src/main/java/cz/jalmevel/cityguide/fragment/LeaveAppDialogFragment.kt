/*
 * Builds an AlertDialog whose Continue button hands the section to the MainActivity navigator with
 * false as the second argument, while Cancel only dismisses. The section travels as a Serializable
 * argument, so it is still there when the dialog is recreated.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.SectionBrief

/**
 * Asks before a link takes the user out of the app; Continue opens the section's url without
 * asking again.
 */
class LeaveAppDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Gives null when the argument is missing or of another type, and navigate then receives
        // null.
        val section = arguments?.getSerializable(SECTION) as? SectionBrief
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.leave_app_title)
            .setMessage(R.string.leave_app_text)
            .setPositiveButton(R.string.continue_) { _, _ ->
                (activity as? MainActivity)?.navigator?.navigate(section, false)
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        const val SECTION = "SECTION"

        /**
         * A null section is accepted and stored as is.
         */
        fun newInstance(section: SectionBrief?): LeaveAppDialogFragment {
            return LeaveAppDialogFragment().apply {
                arguments = Bundle().apply { putSerializable(SECTION, section) }
            }
        }
    }
}

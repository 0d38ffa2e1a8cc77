package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.jalmevel.cityguide.R

/**
 * Asks before another app is opened; Continue runs the given action. The action is not kept
 * across a recreation of the dialog, which then only closes.
 */
class LeaveExternalAppDialogFragment : DialogFragment() {

    private var func: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.leave_app_title)
            .setMessage(R.string.leave_external_app_text)
            .setPositiveButton(R.string.continue_) { _, _ -> func?.invoke() }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        fun newInstance(func: () -> Unit): LeaveExternalAppDialogFragment {
            return LeaveExternalAppDialogFragment().apply { this.func = func }
        }
    }
}

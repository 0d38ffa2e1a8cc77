/*
 * Shows the promo code passed through newInstance's arguments in an alert dialog. Its Copy button
 * puts the code on the clipboard and confirms with a toast.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.jalmevel.cityguide.R

/**
 * Shows a promo code (a PROMO_CODE attribute of an item, or the code the promo service gives this
 * device); Copy puts the code on the clipboard.
 */
class PromoDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without the argument the dialog shows an empty message.
        val code = arguments?.getString(CODE) ?: ""
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.promo_title)
            .setMessage(code)
            .setPositiveButton(R.string.promo_copy) { _, _ ->
                val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The promo title is the clip label and the code is its plain-text content. After
                // the click, AlertDialog closes the dialog as usual.
                clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.promo_title), code))
                Toast.makeText(requireContext(), R.string.promo_copied, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.promo_close, null)
            .create()
    }

    companion object {
        const val CODE = "CODE"

        fun newInstance(code: String): PromoDialog = PromoDialog().apply {
            arguments = Bundle().apply { putString(CODE, code) }
        }
    }
}

/*
 * Hashes the PIN that guards the e-shop and provides two dialogs, one to set the PIN and one to
 * check it. Both store through CityguidePrefs. Setting saves the hash and an authorization time;
 * entering compares the hash with the saved one and renews that time. Each dialog reports only to
 * a parent fragment that implements ISecurity, calling success after dismissing and failed on
 * Cancel, so it must be shown with that fragment's child FragmentManager. Neither dialog can be
 * cancelled by back or an outside tap, so one of its buttons decides the outcome.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp

import java.security.MessageDigest
import java.util.Date

/** The stored form of a PIN: its SHA-256 in hex. */
fun pinSha(pin: String): String =
    MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * Accepts digits only and shows them masked.
 */
private fun pinEditText(dialog: DialogFragment, hintRes: Int) = EditText(dialog.requireContext()).apply {
    hint = dialog.getString(hintRes)
    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
}

/**
 * Padded column shared by both dialogs.
 */
private fun pinLayout(dialog: DialogFragment, vararg edits: EditText) = LinearLayout(dialog.requireContext()).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(getDp(24), getDp(16), getDp(24), 0)
    edits.forEach { addView(it) }
}

/**
 * Sets the PIN that guards the e-shop after the NIA login: the PIN twice (at least 4 digits);
 * it is stored hashed and counts as a fresh authorization.
 */
class SetPinDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "set_pin_dialog"
        const val MIN_LENGTH = 4

        fun showDialog(fm: FragmentManager) {
            // A dialog already under this tag is left as it is, so repeated calls show only one.
            if (fm.findFragmentByTag(TAG) != null) return
            SetPinDialogFragment().show(fm, TAG)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        val pin = pinEditText(this, R.string.eshop_pin)
        val again = pinEditText(this, R.string.eshop_pin_again)
        // The OK listener is null here and is replaced in the show listener, because the builder's
        // handler would close the dialog on every click.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.eshop_set_pin)
            .setMessage(R.string.eshop_set_pin_text)
            .setView(pinLayout(this, pin, again))
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel) { _, _ -> (parentFragment as? ISecurity)?.failed() }
            .create()
        dialog.setOnShowListener {
            // The dialog stays open until the two PINs are valid and equal.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val first = pin.text.toString()
                when {
                    // Checked in this order, so with "123" the too-short message appears even if
                    // the second field differs.
                    first.length < MIN_LENGTH -> Toast.makeText(appContext, getString(R.string.eshop_pin_short, MIN_LENGTH), Toast.LENGTH_SHORT).show()
                    first != again.text.toString() -> Toast.makeText(appContext, R.string.eshop_pin_differ, Toast.LENGTH_SHORT).show()
                    else -> {
                        // Only the hash is kept: pinSha gives 64 lowercase hex characters, two per
                        // digest byte. PinDialogFragment checks entered PINs with the same
                        // function.
                        CityguidePrefs.setPin(pinSha(first))
                        CityguidePrefs.setLastAuthorization(Date())
                        // Dismissed before success, so the parent gets its callback with the
                        // dialog already gone.
                        dismiss()
                        (parentFragment as? ISecurity)?.success()
                    }
                }
            }
        }
        return dialog
    }
}

/**
 * Asks for the e-shop PIN; the right one authorizes the user for the next 30 minutes.
 */
class PinDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "pin_dialog"

        fun showDialog(fm: FragmentManager) {
            if (fm.findFragmentByTag(TAG) != null) return
            PinDialogFragment().show(fm, TAG)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        val pin = pinEditText(this, R.string.eshop_pin)
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.eshop_enter_pin)
            .setView(pinLayout(this, pin))
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel) { _, _ -> (parentFragment as? ISecurity)?.failed() }
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The typed PIN is hashed the same way and compared with the stored hash; the
                // dialog stays open until they match or Cancel is pressed.
                if (pinSha(pin.text.toString()) == CityguidePrefs.getPin()) {
                    CityguidePrefs.setLastAuthorization(Date())
                    dismiss()
                    (parentFragment as? ISecurity)?.success()
                } else {
                    // A wrong PIN clears the field for a new try; attempts are not counted.
                    pin.text = null
                    Toast.makeText(appContext, R.string.eshop_pin_wrong, Toast.LENGTH_SHORT).show()
                }
            }
        }
        return dialog
    }
}

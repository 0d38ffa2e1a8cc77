package cz.jalmevel.et_kutils

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/**
 * A message with one OK button; [onOk] runs when OK is pressed.
 */
fun Context.showOkDialog(title: String, message: String, onOk: ((DialogInterface, Int) -> Unit)? = null) {
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok) { dialog, which -> onOk?.invoke(dialog, which) }
        .show()
}

/**
 * A question with Yes and No; [action] runs on Yes, No only closes the dialog.
 */
fun Context.showYesNoDialog(title: String, message: String, action: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.yes_kutils) { dialog, which -> action(dialog, which) }
        .setNegativeButton(R.string.no_kutils, null)
        .show()
}

/**
 * A message with a positive button labelled [positiveButtonText] and Cancel; only the positive
 * button runs [onPositiveButtonClicked].
 */
fun Context.showOkCancelDialog(
    title: String,
    message: String,
    onPositiveButtonClicked: (DialogInterface, Int) -> Unit,
    positiveButtonText: String = getString(android.R.string.ok)
) {
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(positiveButtonText) { dialog, which -> onPositiveButtonClicked(dialog, which) }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/**
 * Shows a toast through the app context, so it can be called from any object (fragment, context,
 * dialog builder, …).
 */
fun Any.toast(text: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(appContext, text, duration).show()
}

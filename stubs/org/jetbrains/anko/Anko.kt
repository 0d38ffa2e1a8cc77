// Stand-in for anko-commons (org.jetbrains.anko), which is not served here: only the two helpers the
// project calls, `Context.dimen` and `Context.selector`.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import androidx.annotation.DimenRes

/** A dimension resource in whole pixels, as anko's `dimen` gives it. */
fun Context.dimen(@DimenRes resource: Int): Int = resources.getDimensionPixelSize(resource)

/** A dialog listing [items]; a tap closes it and passes the index of the item to [onClick]. */
fun Context.selector(title: CharSequence? = null, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this)
        .setTitle(title)
        .setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }
        .show()
}

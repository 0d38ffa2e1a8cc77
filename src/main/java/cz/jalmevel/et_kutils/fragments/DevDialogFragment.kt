/*
 * Shows a dialog listing app and device facts, with a developer-mode switch and buttons that copy
 * or share a report text. `newInstance` puts the title and message into the arguments, which
 * survive recreation. The delegate and both widget lists are plain fields, so after recreation
 * they are empty and `onCreate` dismisses the dialog. `onCreateDialog` builds a `RecyclerView`
 * with the widgets above the switch. Toggling the switch stores the new mode in `DevPrefs`, tells
 * the delegate, and refills the list.
 */
package cz.jalmevel.et_kutils.fragments

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * The developer dialog: app and device facts as widgets ([localized] always, [notLocalized] only in the
 * developer or debug mode), a developer-mode switch (told to the delegate), and buttons to copy or send
 * [message] (the full facts) for a bug report.
 */
class DevDialogFragment : DialogFragment() {

    companion object {
        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_MESSAGE = "ARG_MESSAGE"

        /**
         * Only the title and message go into the arguments; the delegate and the widget lists are
         * set as fields and are lost if the fragment is recreated.
         */
        fun newInstance(
            title: String,
            message: String,
            delegate: IDevModeDelegate,
            localized: ArrayList<MyDynamicWidget<*>>,
            notLocalized: ArrayList<MyDynamicWidget<*>>
        ): DevDialogFragment = DevDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_MESSAGE, message)
            }
            this.delegate = delegate
            this.localized = localized
            this.notLocalized = notLocalized
        }
    }

    /**
     * Told about each switch toggle; null after recreation.
     */
    var delegate: IDevModeDelegate? = null
    private var localized: List<MyDynamicWidget<*>> = emptyList()
    private var notLocalized: List<MyDynamicWidget<*>> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The widgets and the delegate are not kept across re-creation: the dialog is closed then.
        if (savedInstanceState != null && delegate == null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val title = arguments?.getString(ARG_TITLE) ?: ""
        val message = arguments?.getString(ARG_MESSAGE) ?: ""

        // One adapter for the dialog's life; `show` swaps its data.
        val adapter = MyDynamicWidgetRecyclerAdapter(requireActivity(), MyMapperContext())
        val list = RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx)
            this.adapter = adapter
        }
        // Reads `DevPrefs` each time it is called, so after a toggle the extra widgets appear or
        // disappear at once.
        fun show() {
            adapter.updateData(if (DevPrefs.isDevOrDebug()) localized + notLocalized else localized)
        }
        show()

        val switch = SwitchCompat(ctx).apply {
            text = "Vývojářský režim"
            isChecked = DevPrefs.devMode
            setOnCheckedChangeListener { _, on ->
                DevPrefs.devMode = on
                delegate?.devModeChanged(on)
                show()
            }
        }

        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // 24 dp on the sides and 8 dp on top; no bottom padding.
            setPadding(getDp(24), getDp(8), getDp(24), 0)
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(switch, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        // `OK` has no listener and only closes the dialog. The copy button puts `message` on the
        // clipboard, labelled with the title. The send button shares `message` as plain text with
        // the title as its subject, through a chooser.
        return AlertDialog.Builder(ctx)
            .setTitle(title)
            .setView(content)
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(android.R.string.copy) { _, _ ->
                (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText(title, message))
                Toast.makeText(ctx, android.R.string.copy, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Odeslat") { _, _ ->
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, title)
                    putExtra(Intent.EXTRA_TEXT, message)
                }
                startActivity(Intent.createChooser(send, title))
            }
            .create()
    }
}

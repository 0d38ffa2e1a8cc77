/*
 * Binds a titled spinner whose entries follow the iteration order of the keys in texts, and
 * preselects the position of selectedItem in that key list. A user's pick writes the new key to
 * selectedItem before onSelected runs. When hidden, the row is kept but made GONE with zero
 * height.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.R

/**
 * A titled drop-down: [texts] maps each choice's key to its shown text; the chosen key is kept in
 * [selectedItem] and passed to [onSelected].
 */
class TextPickerWidget<T>(idString: String = "") : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>(idString) {

    override val viewLayoutId: Int = R.layout.widget_text_picker

    var title: String? = null

    @set:JvmName("setTextsValue")
    var texts: Map<T, String>? = null
    var selectedItem: T? = null

    @set:JvmName("setOnSelectedValue")
    var onSelected: ((T) -> Unit)? = null
    var bgColor: Int? = null

    /**
     * Has only a setter here and is read on each bind.
     */
    private var hidden = false

    fun setTexts(texts: Map<T, String>?) { this.texts = texts }
    fun setOnSelected(block: (T) -> Unit) { onSelected = block }
    fun setHidden(hidden: Boolean) { this.hidden = hidden }

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val view = holder.itemView
        view.visibility = if (hidden) View.GONE else View.VISIBLE
        // A holder with no layout params gets full-width, wrap-content params so the height can
        // still be set.
        view.layoutParams = (view.layoutParams ?: RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)).apply {
            height = if (hidden) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
        }
        bgColor?.let { view.setBackgroundColor(it) }
        view.findViewById<TextView>(R.id.titleTextView).text = title

        val keys = texts?.keys?.toList() ?: emptyList()
        // Keys and labels share indices, so a spinner position maps straight back to its key; a
        // null map gives an empty spinner.
        val labels = keys.map { texts?.get(it) ?: "" }
        val spinner = view.findViewById<Spinner>(R.id.spinner)
        // The old listener is removed first so that swapping the adapter and setting the selection
        // during this bind cannot report a choice to the previous listener.
        spinner.onItemSelectedListener = null
        spinner.adapter = ArrayAdapter(view.context, android.R.layout.simple_spinner_dropdown_item, labels)
        // For example, keys [a, b, c] with selectedItem c give index 2; a selectedItem not among
        // the keys gives -1 and leaves the spinner on its first entry without touching
        // selectedItem.
        val index = keys.indexOf(selectedItem)
        if (index >= 0) spinner.setSelection(index, false)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                val key = keys.getOrNull(position) ?: return
                // The spinner can report the position that is already selected, as it does for the
                // initial one; the same key is ignored so onSelected runs only on a real change.
                if (key == selectedItem) return
                selectedItem = key
                onSelected?.invoke(key)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }
}

/*
 * Builds a single-line search EditText on each bind, filled with the saved text and with the
 * cursor at its end. afterTextChanged writes each edit back into text and passes it to
 * onTextChanged. Because text lives in the widget, a rebound row shows what was typed. The
 * equality check stops the callback when the string has not changed.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * A search field; every change of the text is passed to [onTextChanged]. The typed text survives rebinds.
 */
class SearchWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var cursorColor: Int = 0
    var onTextChanged: ((String) -> Unit)? = null
    var text: String = ""

    override val viewLayoutId: Int = R.layout.widget_container

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val c = holder.container()
        val edit = EditText(c.context).apply {
            matchWidth()
            hint = context.getString(android.R.string.search_go)
            inputType = InputType.TYPE_CLASS_TEXT
            isSingleLine = true
            setText(this@SearchWidget.text)
            // Cursor at the end, so typing continues the restored text.
            setSelection(this@SearchWidget.text.length)
            // textCursorDrawable can only be set from API 29; a cursorColor of 0 keeps the default
            // cursor.
            if (cursorColor != 0 && android.os.Build.VERSION.SDK_INT >= 29) {
                textCursorDrawable = GradientDrawable().apply {
                    setColor(cursorColor)
                    // A cursor bar 2 dp wide.
                    setSize(getDp(2), 0)
                }
            }
            // The watcher is added after setText, so restoring the saved text does not call
            // onTextChanged.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val t = s?.toString() ?: ""
                    // Edits that leave the string equal, such as replacing a letter by the same
                    // letter, do not reach the callback.
                    if (t == this@SearchWidget.text) return
                    this@SearchWidget.text = t
                    this@SearchWidget.onTextChanged?.invoke(t)
                }
            })
        }
        c.addView(edit)
    }
}

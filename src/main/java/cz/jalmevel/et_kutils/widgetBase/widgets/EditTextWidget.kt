/*
 * A labelled text field row whose text lives in textValue, so a recycled view can show it again.
 * Each bind resets the field from the widget, removes the watcher a previous bind left on the
 * recycled view (kept in the view's tag) and adds a new one. Every change is stored, validated
 * with isValid and passed on to textChangedDelegate.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import cz.jalmevel.et_kutils.R

/**
 * A labelled text field. The typed text is kept in [textValue] and reported to [textChangedDelegate],
 * with [validator]'s verdict (an empty optional field is valid). A clickable, non-editable field acts as a
 * button (e.g. opens a picker) through the click listener.
 */
class EditTextWidget(idString: String = "") : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>(idString) {

    override val viewLayoutId: Int = R.layout.widget_edit_text

    var textValue: String? = null
    var hint: String? = null
    var required: Boolean = false

    /**
     * The setter is renamed so the explicit setInputTypeEditText function below does not clash
     * with it on the JVM; the other JvmName renames serve the same purpose.
     */
    @set:JvmName("setInputTypeEditTextValue")
    var inputTypeEditText: Int = InputType.TYPE_CLASS_TEXT
    var imeOptionsEditText: Int? = null

    /**
     * Longest text accepted; 0 = no limit.
     */
    var maxChars: Int = 0
    var isSingleLine: Boolean = true

    @set:JvmName("setTextChangedDelegateValue")
    var textChangedDelegate: IEditTextDelegate? = null
    var validator: ((String) -> Boolean)? = null

    var isEditable: Boolean = true

    @get:JvmName("getEditableValue")
    @set:JvmName("setEditableValue")
    var editable: Boolean
        get() = isEditable
        set(value) { isEditable = value }

    @set:JvmName("setClickableValue")
    var isClickable: Boolean = false

    @get:JvmName("getClickableValue")
    @set:JvmName("setClickableValue2")
    var clickable: Boolean
        get() = isClickable
        set(value) { isClickable = value }

    @set:JvmName("setBgColorValue")
    var bgColor: Int? = null

    /**
     * Read out as the field's content description, set only when the field is clickable.
     */
    private var buttonClickText: String? = null

    fun setInputTypeEditText(type: Int) { inputTypeEditText = type }
    fun setTextChangedDelegate(delegate: IEditTextDelegate?) { textChangedDelegate = delegate }
    fun setClickable(clickable: Boolean) { isClickable = clickable }
    fun setBgColor(color: Int?) { bgColor = color }
    fun setButtonClickText(text: String) { buttonClickText = text }

    /**
     * Example: an empty optional field is valid, an empty required one is not, and non-empty text
     * is valid when there is no validator.
     */
    fun isValid(): Boolean {
        val t = textValue ?: ""
        if (t.isEmpty()) return !required
        return validator?.invoke(t) ?: true
    }

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val layout = holder.itemView.findViewById<TextInputLayout>(R.id.textInputLayout)
        val edit = holder.itemView.findViewById<TextInputEditText>(R.id.editText)
        holder.itemView.setOnClickListener(null)
        holder.itemView.isClickable = false
        (edit.tag as? TextWatcher)?.let { edit.removeTextChangedListener(it) }

        layout.hint = hint
        bgColor?.let { layout.boxBackgroundColor = it }
        edit.inputType = inputTypeEditText
        imeOptionsEditText?.let { edit.imeOptions = it }
        edit.isSingleLine = isSingleLine
        // With maxChars 0 an empty filter array is set, which clears a limit left by an earlier
        // bind.
        edit.filters = if (maxChars > 0) arrayOf(InputFilter.LengthFilter(maxChars)) else arrayOf()
        // The text is set before the new watcher is added, so filling the field is not reported as
        // typing.
        edit.setText(textValue)
        layout.error = null

        // An editable, non-clickable field takes focus and typing; a clickable one stays enabled
        // but unfocusable so taps reach the listener; a field that is neither is disabled.
        edit.isFocusable = isEditable && !isClickable
        edit.isFocusableInTouchMode = isEditable && !isClickable
        edit.isEnabled = isEditable || isClickable
        if (isClickable) {
            edit.setOnClickListener { v -> onClickListener?.onClick(v) }
            edit.contentDescription = buttonClickText
        } else {
            edit.setOnClickListener(null)
            edit.isClickable = false
        }

        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                // Text equal to what is already stored is not reported again.
                if (text == (textValue ?: "")) return
                textValue = text
                val valid = isValid()
                // The error mark shows only for non-empty invalid text, so an empty required field
                // shows none while typing.
                layout.error = if (valid || text.isEmpty()) null else "!"
                textChangedDelegate?.onTextChanged(text)
                // onTextChanged is called before afterTextChanged, and the verdict goes only to
                // afterTextChanged.
                textChangedDelegate?.afterTextChanged(text, valid)
            }
        }
        edit.addTextChangedListener(watcher)
        // The tag keeps this watcher so the next bind of this view can remove it before adding its
        // own.
        edit.tag = watcher
        layout.visibility = View.VISIBLE
    }
}

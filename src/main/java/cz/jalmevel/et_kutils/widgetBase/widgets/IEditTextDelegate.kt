package cz.jalmevel.et_kutils.widgetBase.widgets

/**
 * Told about the text typed into an [EditTextWidget]; implement the callback you need.
 */
interface IEditTextDelegate {
    fun onTextChanged(text: String) {}
    fun afterTextChanged(textNew: String, valid: Boolean) {}
}

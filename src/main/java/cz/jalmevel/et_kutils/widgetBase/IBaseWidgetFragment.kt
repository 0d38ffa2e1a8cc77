package cz.jalmevel.et_kutils.widgetBase

/**
 * A screen made of a widget list that can show a loading state.
 */
interface IBaseWidgetFragment {
    fun showLoading()
    fun hideLoading()
}

package cz.jalmevel.et_kutils.widgetBase

import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * The rows of a widget list, in display order.
 */
class MyDynamicWidgetListModel : ArrayList<MyDynamicWidget<*>>() {

    val items: List<MyDynamicWidget<*>>
        get() = this
}

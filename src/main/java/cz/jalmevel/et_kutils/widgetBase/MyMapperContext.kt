package cz.jalmevel.et_kutils.widgetBase

import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * Maps widgets to RecyclerView view types: every layout a widget uses becomes one view type, so rows
 * with the same layout share recycled views.
 */
class MyMapperContext {

    private val layouts = ArrayList<Int>()

    fun viewTypeOf(widget: MyDynamicWidget<*>): Int {
        val layout = widget.viewLayoutId
        val index = layouts.indexOf(layout)
        if (index >= 0) return index
        layouts.add(layout)
        return layouts.lastIndex
    }

    fun layoutOf(viewType: Int): Int = layouts[viewType]
}

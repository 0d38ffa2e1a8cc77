package cz.jalmevel.cityguide.widget

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.ContainerType
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * The kinds of waste a container place takes, one per line.
 */
class ContainnerWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var containerTypes: List<ContainerType> = emptyList()

    override val viewLayoutId: Int = R.layout.widget_container

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val c = holder.container()
        containerTypes.forEach { c.addView(textView(c.context, "• ${it.title}", 16f)) }
    }
}

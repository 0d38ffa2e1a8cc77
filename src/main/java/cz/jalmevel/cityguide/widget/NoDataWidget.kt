package cz.jalmevel.cityguide.widget

import android.view.Gravity
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * A centred message in place of missing data.
 */
class NoDataWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var text: String = ""

    override val viewLayoutId: Int = R.layout.widget_container

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        holder.container().addView(textView(holder.itemView.context, text).apply {
            gravity = Gravity.CENTER
            setPadding(0, getDp(32), 0, getDp(32))
        })
    }
}

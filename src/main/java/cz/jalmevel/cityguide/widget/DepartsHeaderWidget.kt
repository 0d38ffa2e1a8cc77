package cz.jalmevel.cityguide.widget

import android.graphics.Color
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * The warning above a departure board: white text on [bgColor].
 */
class DepartsHeaderWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var text: String = ""
    var bgColor: Int = Color.RED

    override val viewLayoutId: Int = R.layout.widget_container

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        holder.itemView.setBackgroundColor(bgColor)
        holder.container().addView(textView(holder.itemView.context, text, 14f, Color.WHITE))
    }
}

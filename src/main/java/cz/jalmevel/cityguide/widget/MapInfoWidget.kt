package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * The title and subtitle of the place picked on a map.
 */
class MapInfoWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var title: String? = null
    var subtitle: String? = null

    override val viewLayoutId: Int = R.layout.widget_container

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val c = holder.container()
        c.addView(textView(c.context, title, 16f).apply { setTypeface(typeface, Typeface.BOLD) })
        if (!subtitle.isNullOrBlank()) c.addView(textView(c.context, subtitle, 14f))
    }
}

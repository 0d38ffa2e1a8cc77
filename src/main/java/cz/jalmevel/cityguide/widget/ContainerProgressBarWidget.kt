package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import android.widget.ProgressBar
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ContainerProgress
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * How full a waste container is: its title, a bar with the percentage and when it was measured.
 */
class ContainerProgressBarWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var containerProgress: ContainerProgress? = null

    override val viewLayoutId: Int = R.layout.widget_container

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val c = holder.container()
        val ctx = c.context
        val p = containerProgress ?: return
        val percent = (p.percent ?: 0).coerceIn(0, 100)
        c.addView(textView(ctx, "${p.title ?: ""} $percent %".trim(), 16f).apply { setTypeface(typeface, Typeface.BOLD) })
        c.addView(ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
            matchWidth()
            max = 100
            progress = percent
        })
        if (!p.updated.isNullOrBlank()) c.addView(textView(ctx, p.updated, 12f))
    }
}

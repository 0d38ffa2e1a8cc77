package cz.jalmevel.cityguide.widget

import android.widget.ProgressBar
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Parking capacity: "[value] / [fullValue] [postfixText]" above a bar filled to [progress] of [max].
 */
class ParkingProgressBarWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var max: Int = 100
    var value: Int = 0
    var fullValue: Int = 0
    var progress: Int = 0
    var postfixText: String? = null

    override val viewLayoutId: Int = R.layout.widget_container

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val c = holder.container()
        val ctx = c.context
        val total = if (fullValue > 0) fullValue else max
        c.addView(textView(ctx, "$value / $total ${postfixText ?: ""}".trim(), 16f))
        c.addView(ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
            matchWidth()
            this.max = this@ParkingProgressBarWidget.max
            this.progress = this@ParkingProgressBarWidget.progress
        })
    }
}

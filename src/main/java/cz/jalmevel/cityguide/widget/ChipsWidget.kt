package cz.jalmevel.cityguide.widget

import android.graphics.drawable.GradientDrawable
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * The active filter values as a scrollable row of chips; a tap on a chip calls [onChipsClick].
 */
class ChipsWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var chips: List<String> = emptyList()
    var onChipsClick: (() -> Unit)? = null

    override val viewLayoutId: Int = R.layout.widget_container

    override fun getHash(): String? = chips.joinToString("|")

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val c = holder.container()
        val ctx = c.context
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        chips.forEach { chip ->
            row.addView(TextView(ctx).apply {
                text = chip
                setPadding(getDp(12), getDp(6), getDp(12), getDp(6))
                background = GradientDrawable().apply {
                    cornerRadius = getDp(16).toFloat()
                    setColor(0xFFE0E0E0.toInt())
                }
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(getDp(4), getDp(4), getDp(4), getDp(4))
                }
                val click = onChipsClick
                if (click != null) setOnClickListener { click() }
            })
        }
        c.addView(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            addView(row)
        })
    }
}

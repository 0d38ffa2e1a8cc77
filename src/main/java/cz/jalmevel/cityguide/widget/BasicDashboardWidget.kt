package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * A dashboard tile of one section: its icon, title and the count of unread items (bubble).
 * computedWidth is the tile's width in px, set by the dashboard from its column width.
 */
open class BasicDashboardWidget : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1, "") {

    var section: SectionBrief = SectionBrief()
    var iconUrl: String? = null
    var tint: Int? = null
    var computedWidth: Int = 0
    var bubbleCount: Int? = null

    override val viewLayoutId: Int = R.layout.widget_dashboard_tile

    override fun getHash(): String? = "${section.guid}|${section.title}|$iconUrl|$bubbleCount|$computedWidth"

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val v = holder.itemView
        v.findViewById<ImageView>(R.id.tileIconImageView).setImageDrawable(Icon(iconUrl, tint).drawable)
        v.findViewById<TextView>(R.id.tileTitleTextView).text = section.title
        val bubble = v.findViewById<TextView>(R.id.tileBubbleTextView)
        bubble.visibility = if (bubbleCount != null) View.VISIBLE else View.GONE
        bubble.text = bubbleCount?.toString()
    }
}

/*
 * Fills a list item layout with a survey's title, an optional subtitle and an icon drawable on
 * each bind.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * A survey in the survey list: its icon (state), title and date range.
 */
class Survey2Widget(id: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(id.hashCode().toLong(), id) {
    var titleText: String = ""
    var subtitleText: String = ""
    var icon: Icon? = null

    override val viewLayoutId: Int = R.layout.widget_listitem

    /**
     * Title, subtitle and icon url joined by '|'; a change in any one of them gives a different
     * string.
     */
    override fun getHash(): String? = "$titleText|$subtitleText|${icon?.url}"

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val v = holder.itemView
        v.findViewById<TextView>(R.id.textTitle).text = titleText
        val subtitle = v.findViewById<TextView>(R.id.textSubtitle)
        subtitle.text = subtitleText
        // An empty subtitle is GONE, so no blank line is left under the title.
        subtitle.visibility = if (subtitleText.isEmpty()) View.GONE else View.VISIBLE
        // A null icon clears the thumbnail, so a reused view does not keep an earlier image.
        v.findViewById<AppCompatImageView>(R.id.imageThumb).setImageDrawable(icon?.drawable)
    }
}

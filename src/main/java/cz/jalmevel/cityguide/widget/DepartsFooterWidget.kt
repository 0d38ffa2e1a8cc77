package cz.jalmevel.cityguide.widget

import android.widget.ImageView
import android.widget.LinearLayout
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * The departure data provider's logo below the board; a tap opens the provider's [url].
 */
class DepartsFooterWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var logo: Int? = null
    var url: String? = null

    override val viewLayoutId: Int = R.layout.widget_container

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val c = holder.container()
        logo?.let { res ->
            c.addView(ImageView(c.context).apply {
                setImageResource(res)
                adjustViewBounds = true
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            })
        }
        val link = url
        if (link.isNullOrBlank()) {
            holder.itemView.setOnClickListener(null)
        } else {
            holder.itemView.setOnClickListener { IntentUtils.startSafe(it.context, IntentUtils.browseURL(link, true)) }
        }
    }
}

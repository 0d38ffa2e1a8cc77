package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * A row with a tinted icon, a title and an arrow (hidden by [hideArrow]).
 */
class BasicButtonWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    @set:JvmName("setIconUrlValue")
    var iconUrl: String? = null
    @set:JvmName("setTitleValue")
    var title: String? = null
    var textColor: Int? = null
    var tintColor: Int? = null
    var hideArrow: Boolean = false
    var typeFace: Int = Typeface.NORMAL

    /** Icon width and height in px; 0 keeps the layout's size. */
    var iconSize: Int = 0

    /** Gap between the icon and the title in px; -1 keeps the layout's gap. */
    var iconRightMargin: Int = -1

    override val viewLayoutId: Int = R.layout.widget_basic_button

    fun setIconUrl(url: String?) { iconUrl = url }
    fun setTitle(title: String?) { this.title = title }

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val v = holder.itemView
        val icon = v.findViewById<AppCompatImageView>(R.id.iconAppCompactImageView)
        icon.setImageDrawable(Icon(iconUrl, tintColor).drawable)
        icon.visible(!iconUrl.isNullOrBlank())
        (icon.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
            if (iconSize > 0) {
                lp.width = iconSize
                lp.height = iconSize
            }
            if (iconRightMargin >= 0) lp.rightMargin = iconRightMargin
            icon.layoutParams = lp
        }
        val titleView = v.findViewById<TextView>(R.id.titleTextView)
        titleView.text = title
        textColor?.let { titleView.setTextColor(it) }
        titleView.setTypeface(Typeface.defaultFromStyle(typeFace))
        v.findViewById<AppCompatImageView>(R.id.arrowAppCompactImageView).visible(!hideArrow)
    }
}

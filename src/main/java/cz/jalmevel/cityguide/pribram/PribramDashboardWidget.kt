/*
 * Fills one dashboard tile with an icon, an optional background color, a title sized to the tile's
 * width and a count bubble placed by two guidelines. The bubble is set visible or gone on every
 * bind, so a recycled view keeps no stale count.
 */
package cz.jalmevel.cityguide.pribram

import android.annotation.SuppressLint
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC_UI
import cz.jalmevel.cityguide.utils.Floats
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import kotlinx.android.synthetic.main.widget_pribram_dashboard.view.*

/**
 * custom widget for dashboard tiles
 */
class PribramDashboardWidget: BasicDashboardWidget() {

    override val viewLayoutId = R.layout.widget_pribram_dashboard

    @SuppressLint("SetTextI18n")
    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {

        val v = holder.itemView

        // As in BasicDashboardWidget: a tile without an icon url gets no drawable, which clears a
        // recycled view's icon.
        v.iconAppCompactImageView.setImageDrawable(Icon(iconUrl, tint).drawable)

        // A throw or a null color leaves the background as it was.
        try {
            ColorsUtils.colorFromRGB(RC_UI.colors.getDashboardTileBackgroundColor())?.let {
                v.setBackgroundColor(it)
            }
        } catch (e: Exception) {
        }

        //Adjust font size
        val marginsX = ((v.containerCoordinatorLayout.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0) +
                ((v.containerCoordinatorLayout.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0) + getDp(8)
        // Size in dp equals the dimen factor times the usable width in dp; e.g. a factor of 0.1
        // with 200 dp left after margins gives 20 dp text.
        v.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Floats.get(R.dimen.text_tile_constant) * DisplayUtils.pxToDp(this.computedWidth - marginsX))


        // The unchecked cast needs MarginLayoutParams from the parent.
        val lp = v.layoutParams as ViewGroup.MarginLayoutParams
        val m = getDp(5)
        lp.setMargins(m, m, m, m)

        v.titleTextView.text = section.title

        // Only null hides the bubble; zero is still shown.
        bubbleCount?.let { bc ->
            v.bubbleCardView.visibility = View.VISIBLE
            v.bubbleTextView.text = bc.toString()
        } ?: run {
            v.bubbleCardView.visibility = View.GONE
        }

        // Guideline percents are fractions of the layout, from 0 to 1.
        v.xGuideline.setGuidelinePercent(c.bubbleXPercent)
        v.yGuideline.setGuidelinePercent(c.bubbleYPercent)
    }
}

/*
 * Shows a spacer row with no padding: padding is zeroed at construction, and bind clears the
 * background unless backgroundColor is set, then sets the row height.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.ViewGroup
import cz.jalmevel.et_kutils.R

/**
 * An empty row of a fixed height, optionally coloured (a separator line).
 */
class SpaceWidget(idString: String = "") : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>(idString) {

    override val viewLayoutId: Int = R.layout.widget_space

    @set:JvmName("setHeightPxValue")
    var heightPx: Int = 0

    fun setHeightPx(px: Int) { heightPx = px }

    init {
        paddingLeftPx = 0
        paddingTopPx = 0
        paddingRightPx = 0
        paddingBottomPx = 0
    }

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val view = holder.itemView
        if (backgroundColor == null) view.background = null
        // A negative height such as -5 becomes 0, so it is never read as a layout constant like
        // WRAP_CONTENT (-2).
        view.layoutParams = view.layoutParams.apply { height = heightPx.coerceAtLeast(0) }
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let { view.layoutParams = it }
    }
}

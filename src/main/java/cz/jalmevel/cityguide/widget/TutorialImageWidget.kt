/*
 * On each bind, adds the image view and then, only for non-blank text, a centred text view. The
 * three public properties are read at bind time, so they must be set before binding.
 */
package cz.jalmevel.cityguide.widget

import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * The picture of an onboarding page, filling its share of the height, with an optional text below it.
 * [accessibilityText] describes the picture.
 */
class TutorialImageWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var icon: Icon? = null
    var text: String? = null
    var accessibilityText: String? = null

    override val viewLayoutId: Int = R.layout.widget_container

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val c = holder.container()
        c.addView(ImageView(c.context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            // A null icon leaves the image view empty.
            setImageDrawable(icon?.drawable)
            contentDescription = accessibilityText
            // Zero height with weight 1 lets the image take the height the layout has left after
            // the text view is measured.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        })
        // Null or blank text adds no view, so the image gets all of the weighted height.
        if (!text.isNullOrBlank()) c.addView(textView(c.context, text).apply { gravity = Gravity.CENTER_HORIZONTAL })
    }
}

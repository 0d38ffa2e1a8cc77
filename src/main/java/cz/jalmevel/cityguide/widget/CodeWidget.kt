package cz.jalmevel.cityguide.widget

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * The row of a widget whose views are built in code: the container is emptied and the widget's bind fills
 * it again on every bind.
 */
internal fun MyDynamicWidget.DynamicViewHolder.container(): LinearLayout =
    (itemView.findViewById<LinearLayout>(R.id.widgetContainer) ?: itemView as LinearLayout).apply { removeAllViews() }

internal fun textView(context: Context, text: CharSequence?, sizeSp: Float = 16f, color: Int? = null): TextView =
    TextView(context).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        color?.let { setTextColor(it) }
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

internal fun View.matchWidth(): View = apply {
    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
}

/**
 * CSS-like shorthand: one value = all sides, two = vertical and horizontal, four = left, top, right, bottom.
 */
fun View.setPadding(values: List<Int>) {
    when (values.size) {
        1 -> setPadding(values[0], values[0], values[0], values[0])
        2 -> setPadding(values[1], values[0], values[1], values[0])
        4 -> setPadding(values[0], values[1], values[2], values[3])
        else -> Unit
    }
}

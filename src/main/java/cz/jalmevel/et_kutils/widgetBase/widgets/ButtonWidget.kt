/*
 * A row holding a single button; the row's common properties come from bindDefault, but clicks go
 * to the button.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.Gravity
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import cz.jalmevel.et_kutils.R

/**
 * A plain button with a text, placed by [gravity] within the row.
 */
class ButtonWidget(idString: String = "") : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>(idString) {

    override val viewLayoutId: Int = R.layout.widget_button

    var text: String? = null
    private var textColor: Int? = null
    var gravity: Int = Gravity.START

    @ColorRes
    var backgroundButtonColorRes: Int? = null

    fun setTextColor(color: Int) { textColor = color }

    override fun bind(holder: DynamicViewHolder) {
        // bindDefault runs first, so the row's own click listener and clickability are then
        // cleared below.
        bindDefault(holder)
        // The button itself takes the clicks; the row stays inert.
        holder.itemView.setOnClickListener(null)
        holder.itemView.isClickable = false
        (holder.itemView as? LinearLayout)?.gravity = gravity
        val button = holder.itemView.findViewById<AppCompatButton>(R.id.button)
        button.text = text
        textColor?.let { button.setTextColor(it) }
        // The colour resource is resolved against the button's context at bind time.
        backgroundButtonColorRes?.let { button.setBackgroundColor(ContextCompat.getColor(button.context, it)) }
        // The widget's onClickListener, which bindDefault put on the row, is moved to the button.
        button.setOnClickListener(onClickListener)
    }
}

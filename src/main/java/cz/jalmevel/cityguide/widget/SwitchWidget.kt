/*
 * Shows a SwitchCompat with the title as its text, drawn without the row background.
 * backgroundColor is used as the switch's checked colour instead. Toggling stores the state in
 * checked and passes it to onCheckedChange, so a rebind shows the last state.
 */
package cz.jalmevel.cityguide.widget

import android.content.res.ColorStateList
import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.drawable.DrawableCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * A titled on/off switch. [backgroundColor] colours the switch when it is on (the section colour);
 * a change is kept in [checked] and passed to [onCheckedChange].
 */
class SwitchWidget(idString: String = "") : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>(idString) {
    var title: String = ""
    var checked: Boolean = false
    var onCheckedChange: ((Boolean) -> Unit)? = null

    override val viewLayoutId: Int = R.layout.widget_container

    override fun bind(holder: DynamicViewHolder) {
        // bindDefault runs with backgroundColor null. The value is restored right after, so later
        // binds and the tint below still have it.
        val color = backgroundColor
        backgroundColor = null
        bindDefault(holder)
        backgroundColor = color
        // Clears any background on the reused item view.
        holder.itemView.background = null
        val c = holder.container()
        val switch = SwitchCompat(c.context).apply {
            matchWidth()
            text = title
            isChecked = checked
            if (color != null) {
                // The empty state set matches every state, so it must come after state_checked. It
                // takes the fixed unchecked colours.
                val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
                // The thumb and track take the same checked colour but differ in their unchecked
                // colours.
                thumbDrawable?.let { DrawableCompat.setTintList(DrawableCompat.wrap(it), ColorStateList(states, intArrayOf(color, 0xFFF1F1F1.toInt()))) }
                trackDrawable?.let { DrawableCompat.setTintList(DrawableCompat.wrap(it), ColorStateList(states, intArrayOf(color, 0xFFB0B0B0.toInt()))) }
            }
            setOnCheckedChangeListener { _, value ->
                checked = value
                onCheckedChange?.invoke(value)
            }
        }
        c.addView(switch)
    }
}

/*
 * Binds a rounded button row: bind copies the size, text, colours and typeface onto the layout's
 * button and builds a new GradientDrawable background on every call. Clicks go through a listener
 * that reads enable at click time. The holder from the last bind is kept, so setting enable later
 * reapplies the enabled flag and dimming to the button already on screen. Before any bind, the
 * setter only stores the value.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.ViewCompat
import cz.jalmevel.et_kutils.widgetBase.accessibility.EtAccessibilityDelegate
import cz.jalmevel.et_kutils.R

/**
 * A button with rounded corners, a fill and an optional stroke. While not [enable]d it is dimmed and
 * ignores clicks; changing [enable] updates the shown button at once.
 */
open class RoundedButtonWidget(idString: String = "") : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>(idString) {

    override val viewLayoutId: Int = R.layout.widget_rounded_button

    /**
     * The JVM setter names are moved aside so the explicit setText, setFillColor, setTextColor and
     * setEnable functions below can keep the plain names without a signature clash.
     */
    @set:JvmName("setTextValue")
    var text: String? = null
    @set:JvmName("setFillColorValue")
    var fillColor: Int? = null
    @set:JvmName("setTextColorValue")
    var textColor: Int? = null
    var strokeColor: Int? = null
    var strokeWidthPx: Int = 0
    var heightPx: Int = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * Width of the button; -1 (MATCH_PARENT) fills the row.
     */
    var widthPx: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    var roundRadiusPx: Float = 0f
    var typeface: Int = Typeface.BOLD

    @set:JvmName("setEnableValue")
    var enable: Boolean = true
        set(value) {
            field = value
            lastHolder?.let { applyEnable(it) }
        }

    private var lastHolder: DynamicViewHolder? = null

    fun setText(text: String?) { this.text = text }
    fun setFillColor(color: Int?) { fillColor = color }
    fun setTextColor(color: Int) { textColor = color }
    fun setEnable(enable: Boolean) { this.enable = enable }
    fun isEnable(): Boolean = enable

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        // Remembered so that a later change of enable reaches this shown button through
        // applyEnable.
        lastHolder = holder
        // The row itself is made unclickable so only the inner button reacts, and a listener left
        // on a recycled holder by an earlier bind is dropped.
        holder.itemView.setOnClickListener(null)
        holder.itemView.isClickable = false
        val button = holder.itemView.findViewById<AppCompatButton>(R.id.button)
        button.layoutParams = button.layoutParams.apply {
            width = widthPx
            height = heightPx
        }
        button.text = text
        textColor?.let { button.setTextColor(it) }
        button.setTypeface(Typeface.defaultFromStyle(typeface))
        button.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = roundRadiusPx
            // A null fill gives colour 0, which is fully transparent.
            setColor(fillColor ?: 0)
            val sc = strokeColor
            // The stroke is drawn only when the width is positive and a colour is set; for
            // example, width 2 with no colour draws none.
            if (strokeWidthPx > 0 && sc != null) setStroke(strokeWidthPx, sc)
        }
        accessibilityClickText?.let { ViewCompat.setAccessibilityDelegate(button, EtAccessibilityDelegate(it)) }
        // enable is read when the click happens, so a disabled widget never reaches
        // onClickListener even if the view still passes the click.
        button.setOnClickListener { if (enable) onClickListener?.onClick(it) }
        applyEnable(holder)
        decorate(button)
    }

    /**
     * Last touches of the shown button by subclasses.
     */
    protected open fun decorate(button: AppCompatButton) {}

    private fun applyEnable(holder: DynamicViewHolder) {
        // Returns without change when the held view has no button.
        val button = holder.itemView.findViewById<AppCompatButton>(R.id.button) ?: return
        button.isEnabled = enable
        button.alpha = if (enable) 1f else 0.5f
    }
}

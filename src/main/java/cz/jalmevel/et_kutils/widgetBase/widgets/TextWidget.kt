/*
 * Binds text into the layout's HtmlTextView: the string is parsed as compact HTML only when it
 * contains '<', otherwise it is shown as is. Then the colour, the optional size, the typeface
 * style, gravity and line-spacing multiplier are applied, and the view is marked as an
 * accessibility heading from accessibilityIsHeader.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.Typeface
import android.text.Html
import android.util.TypedValue
import android.view.Gravity
import androidx.core.view.ViewCompat
import cz.jalmevel.et_kutils.R
import org.sufficientlysecure.htmltextview.HtmlTextView

/**
 * A block of text (HTML markup allowed).
 */
open class TextWidget(idString: String = "") : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>(idString) {

    override val viewLayoutId: Int = R.layout.widget_text

    /**
     * The JVM setter names are renamed so the explicit setText, setTextSize, setTypeface and
     * setGravity below do not clash with the generated ones.
     */
    @set:JvmName("setTextValue")
    var text: String? = null
    var textColor: Int? = null

    /**
     * Text size in the unit [typedValue] (pixels by default); 0 keeps the layout's size.
     */
    @set:JvmName("setTextSizeValue")
    var textSize: Float = 0f
    var typedValue: Int = TypedValue.COMPLEX_UNIT_PX

    @set:JvmName("setTypefaceValue")
    var typeface: Int = Typeface.NORMAL

    @set:JvmName("setGravityValue")
    var gravity: Int = Gravity.START
    var linespacingMultiplier: Float = 1f

    fun setText(text: String?) { this.text = text }
    fun setTextSize(size: Float) { textSize = size }
    fun setTypeface(style: Int) { typeface = style }
    fun setGravity(gravity: Int) { this.gravity = gravity }

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val tv = holder.itemView.findViewById<HtmlTextView>(R.id.textView)
        val t = text ?: ""
        // For example, "a & b" has no '<' and is shown literally, while "<b>a</b>" is rendered
        // bold; a null text shows as empty.
        tv.text = if (t.contains('<')) Html.fromHtml(t, Html.FROM_HTML_MODE_COMPACT) else t
        textColor?.let { tv.setTextColor(it) }
        if (textSize > 0f) tv.setTextSize(typedValue, textSize)
        tv.setTypeface(Typeface.defaultFromStyle(typeface))
        tv.gravity = gravity
        tv.setLineSpacing(0f, linespacingMultiplier)
        ViewCompat.setAccessibilityHeading(tv, accessibilityIsHeader)
    }
}

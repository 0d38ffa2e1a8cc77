/*
 * Renders text as HTML after turning each newline into <br>, so line breaks survive parsing. Every
 * URLSpan is then swapped for a ClickableSpan over the same range. A click first offers the URL to
 * onLinkClick and calls ChromeTabUtils.launch only when that callback is absent or returns false.
 * The tab colour falls back from toolbarColor to linkColor to the view's current text colour.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.R

/**
 * HTML text whose links open in a Chrome custom tab coloured [toolbarColor], unless [onLinkClick]
 * handles them (it gets the URL and [LINK_TYPE_URL] and returns true when it did).
 */
class TextWidgetWithChromeTab(idString: String = "") : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>(idString) {

    companion object {
        const val LINK_TYPE_URL = 0
    }

    override val viewLayoutId: Int = R.layout.widget_text_chrome_tab

    var text: String? = null
    var linkColor: Int? = null
    var textColor: Int? = null

    /**
     * Text size in pixels; 0 keeps the layout's size.
     */
    var textSizePx: Float = 0f
    var toolbarColor: Int? = null
    var linespacingMultiplier: Float = 1f
    var onLinkClick: ((String, Int) -> Boolean)? = null

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val tv = holder.itemView.findViewById<TextView>(R.id.textView)
        val html = (text ?: "").replace("\n", "<br>")
        val spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
        val builder = SpannableStringBuilder(spanned)
        for (span in builder.getSpans(0, builder.length, URLSpan::class.java)) {
            val start = builder.getSpanStart(span)
            val end = builder.getSpanEnd(span)
            val url = span.url
            // The URL span is removed so its own click handling does not also run; ClickableSpan
            // still draws the range as an underlined link.
            builder.removeSpan(span)
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Comparing with true treats a missing callback and a false result alike.
                    if (onLinkClick?.invoke(url, LINK_TYPE_URL) != true) {
                        ChromeTabUtils.launch(url, toolbarColor ?: linkColor ?: tv.currentTextColor)
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tv.text = builder
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        tv.movementMethod = LinkMovementMethod.getInstance()
        linkColor?.let { tv.setLinkTextColor(it) }
        textColor?.let { tv.setTextColor(it) }
        if (textSizePx > 0f) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        tv.setLineSpacing(0f, linespacingMultiplier)
    }
}

/*
 * Builds display widgets from Editor.js block JSON. Each block maps to widgets by its `type`: a
 * bold sized header, a paragraph or list as linked text, an italic quote, an image with an
 * optional caption, or a thin line for a delimiter. Paragraph and list text goes through
 * `textWithLinks`, which passes `onHtmlLinkClick` on to `TextWidgetWithChromeTab`. Entries that
 * are not objects or have other types are skipped, so the output can have fewer widgets than there
 * are blocks.
 */
package cz.jalmevel.et_kutils.html.utils

import android.graphics.Typeface
import android.widget.ImageView
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows content blocks (Editor.js JSON: {"blocks": [{"type": …, "data": {…}}]}, or the bare block array) as
 * widgets. Links in texts go to [onHtmlLinkClick] (URL, link type) and open in a custom tab when it does
 * not handle them. Unknown block types are left out.
 */
object BlockRenderer {

    fun getWidgetsFromJson(json: String, onHtmlLinkClick: ((String, Int) -> Boolean)? = null): List<MyDynamicWidget<*>> {
        val trimmed = json.trim()
        // Text starting with `[` is read as the bare array, anything else as an object whose
        // `blocks` array may be missing. Text that is not valid JSON throws `JSONException`.
        val blocks = if (trimmed.startsWith("[")) JSONArray(trimmed) else JSONObject(trimmed).optJSONArray("blocks") ?: JSONArray()
        val widgets = ArrayList<MyDynamicWidget<*>>()
        for (i in 0 until blocks.length()) {
            val block = blocks.optJSONObject(i) ?: continue
            val data = block.optJSONObject("data") ?: JSONObject()
            when (block.optString("type")) {
                "header" -> widgets.add(TextWidget().apply {
                    text = data.optString("text")
                    typeface = Typeface.BOLD
                    // The size is the scaled density times 24, 20 or 18. A missing level counts as
                    // 2, so on a scaled density of 2 a header without a level gets 40.
                    textSize = appContext.resources.displayMetrics.scaledDensity * when (data.optInt("level", 2)) {
                        1 -> 24f
                        2 -> 20f
                        else -> 18f
                    }
                    accessibilityIsHeader = true
                })
                "paragraph" -> widgets.add(textWithLinks(data.optString("text"), onHtmlLinkClick))
                "quote" -> widgets.add(TextWidget().apply {
                    text = data.optString("text")
                    typeface = Typeface.ITALIC
                })
                "list" -> {
                    val items = data.optJSONArray("items") ?: JSONArray()
                    val ordered = data.optString("style") == "ordered"
                    // Items are joined as HTML lines numbered from 1, e.g. "1. a<br>2. b", or
                    // prefixed with bullets.
                    val text = (0 until items.length()).joinToString("<br>") { n ->
                        (if (ordered) "${n + 1}. " else "• ") + items.optString(n)
                    }
                    widgets.add(textWithLinks(text, onHtmlLinkClick))
                }
                "image" -> {
                    // The URL comes from `data.file.url` or else `data.url`; blank counts as
                    // missing. With no URL, both the image and its caption are left out.
                    val url = data.optJSONObject("file")?.optString("url")?.takeIf { it.isNotBlank() }
                        ?: data.optString("url").takeIf { it.isNotBlank() }
                    if (url != null) {
                        widgets.add(ImageWidget().apply {
                            this.url = url
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            // A caption serves as the content description and as an italic line
                            // right under the image, with no top padding.
                            accessibilityContentDescription = data.optString("caption").takeIf { it.isNotBlank() }
                        })
                        data.optString("caption").takeIf { it.isNotBlank() }?.let { caption ->
                            widgets.add(TextWidget().apply {
                                text = caption
                                typeface = Typeface.ITALIC
                                paddingTopPx = 0
                            })
                        }
                    }
                }
                "delimiter" -> widgets.add(SpaceWidget().apply {
                    // A 1 dp horizontal line inset 16 dp on both sides.
                    heightPx = getDp(1)
                    backgroundColor = 0x1F000000
                    marginLeftPx = getDp(16)
                    marginRightPx = getDp(16)
                })
            }
        }
        return widgets
    }

    /**
     * Line spacing of 1.5; the link handler is passed through unchanged.
     */
    private fun textWithLinks(text: String, onHtmlLinkClick: ((String, Int) -> Boolean)?) = TextWidgetWithChromeTab().apply {
        this.text = text
        linespacingMultiplier = 1.5f
        onLinkClick = onHtmlLinkClick
    }
}

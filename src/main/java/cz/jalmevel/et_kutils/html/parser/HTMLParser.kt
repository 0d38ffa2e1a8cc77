/*
 * Turns HTML into Editor.js-style blocks with regular expressions rather than a DOM. `parse` walks
 * the top-level matches of `blockTag` in order. Text between matches becomes paragraphs through
 * `addParagraph`. `p` and `div` contents are parsed again by recursion, so images or rules inside
 * them become their own blocks. `parseToString` wraps the array as `{"blocks": [...]}`.
 */
package cz.jalmevel.et_kutils.html.parser

import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns an HTML text into content blocks (the Editor.js JSON form that
 * [cz.jalmevel.et_kutils.html.utils.BlockRenderer] shows): headings become "header" blocks, paragraphs
 * "paragraph", lists "list", images "image", horizontal rules "delimiter" and quotes "quote". Inline markup
 * (links, bold, …) stays in the block texts.
 */
class HTMLParser {

    /**
     * Group 1 is the tag name, group 2 its attributes and group 3 the content; `\1` makes the
     * closing tag match the opening one. For `img` and `hr` all groups are empty.
     */
    private val blockTag = Regex(
        "<(h[1-6]|p|div|ul|ol|blockquote)(\\s[^>]*)?>(.*?)</\\1\\s*>|<img\\s[^>]*>|<hr\\s*/?>",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )
    private val listItem = Regex("<li(\\s[^>]*)?>(.*?)</li\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    /**
     * Builds a pattern for `name="value"` or `name='value'`; group 1 is the value.
     */
    private val attr = { name: String -> Regex("$name\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE) }

    fun parseToString(html: String): String = JSONObject().put("blocks", parse(html)).toString()

    fun parse(html: String): JSONArray {
        val blocks = JSONArray()
        // End of the previous match; the text from here to the next match is a loose paragraph.
        var last = 0
        for (m in blockTag.findAll(html)) {
            addParagraph(blocks, html.substring(last, m.range.first))
            last = m.range.last + 1
            val whole = m.value
            val tag = m.groupValues[1].lowercase()
            val inner = m.groupValues[3].trim()
            when {
                whole.startsWith("<img", ignoreCase = true) -> {
                    // An image without `src` adds no block, but its tag is still consumed because
                    // `last` has already moved past it.
                    val src = attr("src").find(whole)?.groupValues?.get(1) ?: continue
                    val alt = attr("alt").find(whole)?.groupValues?.get(1) ?: ""
                    blocks.put(block("image", JSONObject().put("file", JSONObject().put("url", src)).put("caption", alt)))
                }
                whole.startsWith("<hr", ignoreCase = true) -> blocks.put(block("delimiter", JSONObject()))
                // The level is the digit of the tag, so `h3` gives 3.
                tag.startsWith("h") -> blocks.put(block("header", JSONObject().put("text", inner).put("level", tag.substring(1).toInt())))
                tag == "ul" || tag == "ol" -> {
                    val items = JSONArray()
                    // Items keep their inline markup and are trimmed; text outside `li` tags is
                    // dropped.
                    listItem.findAll(inner).forEach { items.put(it.groupValues[2].trim()) }
                    blocks.put(block("list", JSONObject().put("style", if (tag == "ol") "ordered" else "unordered").put("items", items)))
                }
                tag == "blockquote" -> blocks.put(block("quote", JSONObject().put("text", inner)))
                else -> {
                    // A paragraph may hold images of its own: they become separate blocks.
                    val nested = parse(inner)
                    // An empty `p` or `div` adds nothing, because the nested parse returns no
                    // blocks.
                    if (nested.length() == 1 && nested.getJSONObject(0).getString("type") == "paragraph") {
                        blocks.put(nested.getJSONObject(0))
                    } else {
                        for (i in 0 until nested.length()) blocks.put(nested.get(i))
                    }
                }
            }
        }
        // Text after the last block tag, or the whole input when no tags match.
        addParagraph(blocks, html.substring(last))
        return blocks
    }

    private fun addParagraph(blocks: JSONArray, text: String) {
        val t = text.trim()
        // Skips text made only of whitespace and `br` tags.
        if (t.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "").isBlank()) return
        blocks.put(block("paragraph", JSONObject().put("text", t)))
    }

    private fun block(type: String, data: JSONObject) = JSONObject().put("type", type).put("data", data)
}

package cz.jalmevel.et_importer.data

import org.xmlpull.v1.XmlPullParserFactory
import cz.jalmevel.et_importer.data.typeconverterxml.LongConverter
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream

/**
 * One element of a parsed XML document: its name, attributes, text and child elements, in
 * document order. The app maps these to its own entities.
 */
class XmlElement(val name: String) {
    val attributes = LinkedHashMap<String, String>()
    val children = mutableListOf<XmlElement>()
    var text: String = ""

    fun attr(name: String): String? = attributes[name]

    /** The attribute read through LongConverter, so a failing value is kept for the error report. */
    fun attrLong(name: String): Long? = LongConverter.read(attributes[name])

    fun child(name: String): XmlElement? = children.firstOrNull { it.name == name }

    fun children(name: String): List<XmlElement> = children.filter { it.name == name }

    /** Text of the first child with this name, or null when there is none. */
    fun childText(name: String): String? = child(name)?.text

    companion object {

        /**
         * Reads a whole document with XmlPullParser and returns its root element. Text is trimmed;
         * text split by child elements is joined.
         */
        fun parse(input: InputStream): XmlElement {
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(input, null)

            val stack = ArrayList<XmlElement>()
            var root: XmlElement? = null
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        val element = XmlElement(parser.name)
                        for (i in 0 until parser.attributeCount) {
                            element.attributes[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                        }
                        if (stack.isEmpty()) root = element else stack.last().children.add(element)
                        stack.add(element)
                    }
                    XmlPullParser.TEXT -> {
                        stack.lastOrNull()?.let { it.text += parser.text }
                    }
                    XmlPullParser.END_TAG -> {
                        val element = stack.removeAt(stack.size - 1)
                        element.text = element.text.trim()
                    }
                }
                event = parser.next()
            }
            return root ?: throw IllegalArgumentException("XML has no root element")
        }
    }
}

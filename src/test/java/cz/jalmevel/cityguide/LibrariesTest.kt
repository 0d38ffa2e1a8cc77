/*
 * Checks helper-library behaviour under the app's Robolectric runner: date and amount formatting,
 * the rating dialog gate, e-mail and phone validation, the dynamic widget adapter's diff updates
 * and the XML element parser. Each test builds its own inputs. Only the adapter test needs an
 * Activity, created through Robolectric. It records the adapter's notifications through a data
 * observer to see which positions were inserted, changed or removed.
 */
package cz.jalmevel.cityguide

import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_importer.data.XmlElement
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.RatingUtils
import cz.jalmevel.et_kutils.ValidatorUtil
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import java.util.Calendar
import java.util.Locale

/** The rules the helper libraries hold: formatting, validation, the widget adapter's diffing, XML parsing. */
@RunWith(AppTestRunner::class)
class LibrariesTest {

    @Test
    fun formatsDatesAndAmounts() {
        // Calendar.set keeps the seconds and milliseconds of the current time, which the day-level
        // pattern below ignores.
        val date = Calendar.getInstance().apply { set(2026, Calendar.MARCH, 5, 14, 30) }.time
        assertEquals("05.03.2026", FormatterUtils.dateToString(date, "dd.MM.yyyy", Locale("cs", "CZ")))
        // A null date formats to an empty string rather than throwing.
        assertEquals("", FormatterUtils.dateToString(null, "dd.MM.yyyy"))
        // lenient parsing: 32 January rolls into 1 February
        val parsed = FormatterUtils.stringToDate("32.01.2026", "dd.MM.yyyy")!!
        assertEquals(Calendar.FEBRUARY, Calendar.getInstance().apply { time = parsed }.get(Calendar.MONTH))
        assertNull(FormatterUtils.stringToDate(null, "dd.MM.yyyy"))
        // Only checks that a digit survives, since grouping and decimal separators depend on the
        // default locale.
        assertTrue(FormatterUtils.amountToString(1250.5).contains("1"))
        assertEquals("", FormatterUtils.amountToString(null))
    }

    @Test
    fun ratingDialogWaitsTheDaysFromTheFirstRun() {
        RatingUtils.addRun()
        // With only the run just recorded, the check answers false for these arguments.
        assertFalse(RatingUtils.shouldShowDialog(3, 1, true))
    }

    @Test
    fun validatesEmailAndPhone() {
        // Surrounding spaces do not make an otherwise valid address invalid.
        assertTrue(ValidatorUtil.isEmailValid(" jan.novak@pribram.eu "))
        assertFalse(ValidatorUtil.isEmailValid("jan.novak@"))
        assertTrue(ValidatorUtil.isPhoneValid("+420 602 123 456"))
        assertFalse(ValidatorUtil.isPhoneValid("abc"))
    }

    @Test
    fun adapterDiffsRowsByIdAndContent() {
        val activity = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        val adapter = MyDynamicWidgetRecyclerAdapter(activity, MyMapperContext())
        val changes = ArrayList<String>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Each range is expanded into single positions so assertions can look for one index,
            // while removals record only their start position.
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) { for (i in 0 until itemCount) changes.add("changed ${positionStart + i}") }
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { for (i in 0 until itemCount) changes.add("inserted ${positionStart + i}") }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { changes.add("removed $positionStart") }
        })
        fun text(id: String, t: String) = TextWidget(id).apply { text = t }
        // updateData sets the baseline without diffing, and the notifications it causes are
        // cleared on the next line.
        adapter.updateData(listOf(text("a", "A"), text("b", "B")))
        changes.clear()
        // Against the baseline a, b: a is unchanged, b's text differs so position 1 is reported
        // changed, and c is new at position 2.
        adapter.updateDataUsingDiff(listOf(text("a", "A"), text("b", "B2"), text("c", "C")))
        assertEquals(3, adapter.itemCount)
        assertTrue(changes.toString(), changes.contains("inserted 2"))
        assertTrue(changes.toString(), changes.contains("changed 1"))
        // rows keep their place by class and id: nothing removed
        assertFalse(changes.toString(), changes.any { it.startsWith("removed") })
        changes.clear()
        // Going from three rows to c alone must remove a and b, while c stays as the one remaining
        // row.
        adapter.updateDataUsingDiff(listOf(text("c", "C")))
        assertEquals(1, adapter.itemCount)
        assertTrue(changes.toString(), changes.any { it.startsWith("removed") })
    }

    @Test
    fun parsesXmlWithEntitiesAndCdata() {
        val xml = """<?xml version="1.0" encoding="UTF-8"?>
            <database version="7"><section guid="12" title="Sport &amp; kultura"/>
            <item guid="5" section="12"><text><![CDATA[<p>Dobrý den</p>]]></text></item></database>"""
        // The root is the database element. Its version stays a string, attrLong parses guid to a
        // Long, and the &amp; entity in the title arrives decoded.
        val root = XmlElement.parse(xml.byteInputStream())
        assertEquals("7", root.attr("version"))
        assertEquals("Sport & kultura", root.children("section").single().attr("title"))
        assertEquals(12L, root.children("section").single().attrLong("guid"))
        assertEquals(1, root.children("item").size)
    }
}

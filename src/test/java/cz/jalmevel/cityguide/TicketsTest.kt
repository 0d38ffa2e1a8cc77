package cz.jalmevel.cityguide

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.mapbox.mapboxsdk.geometry.LatLng
import cz.jalmevel.cityguide.fragment.LocationPickerFragment
import cz.jalmevel.cityguide.fragment.TicketCreateFragment
import cz.jalmevel.cityguide.fragment.TicketDetailFragment
import cz.jalmevel.cityguide.fragment.TicketListFragment
import cz.jalmevel.et_kutils.FetchAddressIntentService
import cz.jalmevel.et_kutils.tickets.TicketPrefs
import cz.jalmevel.et_kutils.tickets.TicketStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import cz.jalmevel.cityguide.fragment.TicketProfiLoginFragment
import cz.jalmevel.cityguide.fragment.TicketProfiMapFragment
import cz.jalmevel.cityguide.fragment.DefectsListFragment
import cz.jalmevel.cityguide.fragment.DefectsFragment
import cz.jalmevel.cityguide.fragment.MapBoxMapFragment
import android.content.DialogInterface
import cz.jalmevel.et_kutils.tickets.TicketCategory
import cz.jalmevel.et_kutils.tickets.TicketDraftLocal
import android.view.MotionEvent
import android.os.SystemClock
import android.widget.Spinner
import android.graphics.Bitmap
import org.robolectric.shadows.ShadowDialog
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AppTestRunner::class)
class TicketsTest {

    private fun newTicketForm(a: MainActivity): TicketCreateFragment {
        val list = waitFor<TicketListFragment>(a)
        assertTrue(AppRunner.waitUntil { list.tickets != null && list.categories.isNotEmpty() })
        menu(a, a.getString(R.string.ticket_new))
        return waitFor(a)
    }

    // rule: back on an unsent form keeps a draft, shown in the list and resumed with its texts and category
    @Test
    fun draftSavedOnBackAndResumed() {
        val a = start("cityguide://defects")
        val form = newTicketForm(a)
        type(a, "Název", "Koncept lampy")
        (view(a) { it is Spinner } as Spinner).setSelection(2)   // "Zeleň"
        AppRunner.idle(200)
        a.onBackPressed()
        AppRunner.idle(200)
        dialogButton(DialogInterface.BUTTON_POSITIVE)!!.performClick()
        waitFor<TicketListFragment>(a)
        assertTrue(TicketPrefs.getInCompleteTickets()!!.any { it.title == "Koncept lampy" })
        assertTrue(shows(a, a.getString(R.string.tickets_drafts)))
        tapText(a, "Koncept lampy")
        val resumed = waitFor<TicketCreateFragment>(a)
        AppRunner.idle(200)
        assertEquals("Koncept lampy", field(a, "Název")!!.text.toString())
        assertTrue(AppRunner.texts(a).contains("Zeleň"))
        assertEquals("3", resumed.ticket.ticketCategoryId)
        TicketPrefs.getInCompleteTickets()!!.forEach { TicketPrefs.deleteInCompleteTicketById(it.id) }
    }

    // rule: the status texts of the API's numbers
    @Test
    fun statusTexts() {
        assertEquals(listOf("Nový", "V řešení", "Vyřešeno", "Zamítnuto", "Uzavřeno"),
            (0..4).map { TicketStatus.fromStatus(it)!!.text })
        assertNull(TicketStatus.fromStatus(9))
        assertNull(TicketStatus.fromStatus(null))
    }

    // rule: a resumed draft shows its own category, also when its id is part of another key ("1_12" holds "2")
    @Test
    fun draftShowsItsOwnCategory() {
        val a = start("cityguide://home")
        val cats = listOf("12" to "Chodníky", "2" to "Lampy").mapIndexed { i, (id, name) ->
            TicketCategory().apply { this.id = id; this.name = name; sortIndex = i + 1 }
        }
        val draft = TicketDraftLocal().apply { title = "Tma"; ticketCategoryId = "2" }
        TicketPrefs.addUnCompleteTicket(draft)
        a.navigator.navigate(TicketCreateFragment.newInstance(draft.id, cats))
        waitFor<TicketCreateFragment>(a)
        AppRunner.idle(200)
        assertTrue(AppRunner.texts(a).contains("Lampy"))
        assertFalse(AppRunner.texts(a).contains("Chodníky"))
        TicketPrefs.deleteInCompleteTicketById(draft.id)
    }
}

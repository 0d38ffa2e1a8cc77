package cz.jalmevel.cityguide

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import com.google.firebase.auth.FirebaseAuth
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.robolectric.shadows.ShadowDatePickerDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTimePickerDialog
import org.robolectric.shadows.ShadowToast
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import cz.jalmevel.cityguide.constant.OptionType
import cz.jalmevel.cityguide.filters.dateItemsBy
import cz.jalmevel.cityguide.filters.searchItemsBy
import cz.jalmevel.cityguide.filters.sortItemsBy
import cz.jalmevel.cityguide.filters.ListItemMediatorLiveData
import cz.jalmevel.cityguide.fragment.BookingFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.EventFragment
import cz.jalmevel.cityguide.fragment.ListFragmentFinal
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.ItemDate
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.viewModel.Booking
import cz.jalmevel.et_kutils.normalize
import org.joda.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Date

/** Jobs 7–11: the section list, item detail, the other section screens, booking, add event. */
@RunWith(AppTestRunner::class)
class ContentTest {

    private fun start(): MainActivity {
        CityguidePrefs.setTutorialShown()
        val a = AppRunner.launch().get()
        assertTrue("dashboard", AppRunner.waitUntil { AppRunner.texts(a).contains("Kam vyrazit") })
        return a
    }

    private fun open(a: MainActivity, guid: Long): Fragment {
        var brief: SectionBrief? = null
        App.database.sectionDao().loadBriefByGuid(guid).observeForever { brief = it }
        AppRunner.waitUntil { brief != null }
        val before = AppRunner.currentFragment(a)
        a.navigator.navigate(brief, false)
        AppRunner.waitUntil { AppRunner.currentFragment(a) !== before }
        AppRunner.idle(1000)
        return AppRunner.currentFragment(a)!!
    }

    private fun item(guid: Long): ItemFull {
        var item: ItemFull? = null
        App.database.itemDao().loadFullByGuid(guid).observeForever { item = it }
        AppRunner.waitUntil { item != null }
        return item!!
    }

    private fun edits(a: MainActivity): List<EditText> {
        AppRunner.layout(a.window.decorView)
        val out = ArrayList<EditText>()
        fun walk(v: View) {
            if (v is EditText && v.isShown) out.add(v)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        return out
    }

    private fun type(a: MainActivity, text: String, index: Int = 0) {
        edits(a)[index].setText(text)
        AppRunner.idle(800)
    }

    /** Taps the clickable view that holds the text (as a user taps a row or a button). */
    private fun tap(a: MainActivity, text: String) {
        AppRunner.layout(a.window.decorView)
        val hit = { AppRunner.find(a.window.decorView) { it is TextView && it.isShown && it.text.toString().trim() == text } }
        if (hit() == null) {
            AppRunner.find(a.window.decorView) { it is androidx.recyclerview.widget.RecyclerView && it.isShown }
                ?.let { (it as androidx.recyclerview.widget.RecyclerView).scrollToPosition(it.adapter!!.itemCount - 1) }
            AppRunner.idle(300)
            AppRunner.layout(a.window.decorView)
        }
        var v: View? = hit()
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        assertTrue("nothing to tap: $text", v != null)
        v!!.performClick()
        AppRunner.idle(1000)
    }

    private fun tapView(a: MainActivity, view: View) {
        var v: View? = view
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        AppRunner.idle(500)
    }

    @Test
    fun sectionListShowsRowsSearchesAndOpensDetail() {
        val a = start()
        assertTrue(open(a, 1) is ListFragmentFinal)
        val texts = AppRunner.texts(a)
        assertTrue(texts.contains("Den otevřených dveří na radnici"))
        assertTrue(texts.contains("Uzavírka ulice Pražská"))
        assertFalse("a passed event is not listed", texts.contains("Proběhlý koncert"))
        type(a, "PRAZSKA")
        assertTrue(AppRunner.texts(a).contains("Uzavírka ulice Pražská"))
        assertFalse(AppRunner.texts(a).contains("Den otevřených dveří na radnici"))
        type(a, "xyzzy")
        assertTrue("the section's empty text", AppRunner.texts(a).contains("Žádné aktuality"))
        type(a, "")
        tap(a, "Uzavírka ulice Pražská")
        assertTrue(AppRunner.currentFragment(a) is DetailFragment)
        assertTrue(AppRunner.texts(a).contains("Ulice Pražská bude uzavřena kvůli opravě vodovodu."))
    }

    /** Picks a position in the n-th visible spinner (a TextPickerWidget), as a user does. */
    private fun pick(a: MainActivity, label: String, n: Int = 0) {
        AppRunner.layout(a.window.decorView)
        val spinners = ArrayList<android.widget.Spinner>()
        AppRunner.find(a.window.decorView) { if (it is android.widget.Spinner && it.isShown) spinners.add(it); false }
        val spinner = spinners[n]
        val position = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == label }
        spinner.setSelection(position)
        AppRunner.idle(1000)
    }

    @Test
    fun headerSelectKeepsOneHeader() {
        val a = start()
        open(a, 2)
        assertTrue(AppRunner.texts(a).containsAll(listOf("Památky", "Svatá Hora", "Hornické muzeum", "Sport", "Aquapark")))
        pick(a, "Sport")
        val texts = AppRunner.texts(a)
        assertTrue(texts.contains("Aquapark"))
        assertFalse(texts.contains("Hornické muzeum"))
        assertFalse(texts.contains("Svatá Hora"))
    }

    @Test
    fun detailShowsBlocksAndSendsRating() {
        val a = start()
        a.navigator.navigateToDetail(itemGuid = 101)
        AppRunner.waitUntil { AppRunner.texts(a).contains("Den otevřených dveří na radnici") }
        val texts = AppRunner.texts(a)
        assertTrue(texts.containsAll(listOf("Program", "Otevírací doba", "10:00 – 16:00", "Kontaktní údaje", "Datová schránka")))
        FirebaseAuth.getInstance().signInWithEmail("jana@example.cz", true)
        tap(a, a.getString(R.string.rate))
        val dialog = ShadowDialog.getLatestDialog()
        val root = dialog.window!!.decorView
        (AppRunner.find(root) { it is RatingBar } as RatingBar).rating = 4f
        (AppRunner.find(root) { it is Button && it.text.toString() == a.getString(R.string.send) } as Button).performClick()
        assertTrue(AppRunner.waitUntil { AppTestRunner.server.ratings["radnice-101"]?.isNotEmpty() == true })
        assertEquals(4, AppTestRunner.server.ratings["radnice-101"]!!.last()["rating"])
    }

    @Test
    fun otherSectionScreensShowTheirItems() {
        val a = start()
        open(a, 19)
        assertTrue(AppRunner.texts(a).contains("Hornické slavnosti"))
        open(a, 25)
        assertTrue(AppRunner.texts(a).contains("Ulice Dlouhá"))
        open(a, 18)
        assertTrue(AppRunner.texts(a).containsAll(listOf("Historie", "Příbram byla poprvé zmíněna v roce 1216.")))
        open(a, 24)
        assertTrue(AppRunner.texts(a).containsAll(listOf("O aplikaci", "Příbram")))
        open(a, 11)
        type(a, "hornicke")
        assertTrue(AppRunner.texts(a).containsAll(listOf("Hornické muzeum", "Hornické slavnosti")))
        assertFalse(AppRunner.texts(a).contains("Aquapark"))
    }

    @Test
    fun bookingLoadsDaysAndTermsChecksTheFormAndSends() {
        val a = start()
        a.navigator.navigateToBookings(item(201))
        AppRunner.waitUntil { AppRunner.currentFragment(a) is BookingFragment && edits(a).size >= 3 }
        type(a, "Jan Novák", 0)
        type(a, "jan@", 1)
        tapView(a, edits(a)[3])
        val picker = a.supportFragmentManager.fragments.filterIsInstance<DatePickerDialog>().first()
        assertEquals("the free days from the server", 3, picker.selectableDays.size)
        picker.onDateSetListener.onDateSet(picker, 2030, 5, 15)
        picker.dismiss()
        AppRunner.idle(1500)
        pick(a, "13:00")
        val sendButton = { AppRunner.layout(a.window.decorView); AppRunner.find(a.window.decorView) { it is TextView && it.text.toString() == "Potvrdit rezervaci" }!! }
        assertFalse("an invalid e-mail keeps sending off", sendButton().isEnabled)
        type(a, "jan@example.cz", 1)
        assertTrue(sendButton().isEnabled)
        tap(a, "Potvrdit rezervaci")
        assertTrue(AppRunner.waitUntil { AppTestRunner.server.bookings.isNotEmpty() })
        val sent = AppTestRunner.server.bookings.last()
        assertEquals(listOf("Jan Novák", "jan@example.cz", "15.6.2030", "13:00"), listOf(sent["name"], sent["email"], sent["date"], sent["time"]))
    }

    @Test
    fun addEventFormRefusesEmptyAndSends() {
        val a = start()
        assertTrue(open(a, 15) is EventFragment)
        tap(a, a.getString(R.string.send_kutils))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Vyplňte prosím"))
        val field = { hint: String -> edits(a).first { it.hint?.toString() == hint } }
        field("Název akce").setText("Koncert v parku")
        field(a.getString(R.string.where_kutils)).setText("Park u rybníka")
        field("Popis").setText("Hraje městská kapela.")
        field(a.getString(R.string.email_sender_kutils)).setText("jan@example.cz")
        AppRunner.idle(500)
        for ((hint, day) in listOf("Začátek" to 11, "Konec" to 12)) {
            tapView(a, field(hint))
            (ShadowDatePickerDialog.getLatestDialog() as android.app.DatePickerDialog).let { it.updateDate(2030, 6, day); it.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick() }
            AppRunner.idle(300)
            (ShadowTimePickerDialog.getLatestDialog() as android.app.TimePickerDialog).getButton(android.app.TimePickerDialog.BUTTON_POSITIVE).performClick()
            AppRunner.idle(500)
        }
        assertTrue(field("Konec").text.isNotBlank())
        tap(a, a.getString(R.string.send_kutils))
        assertTrue(ShadowToast.getTextOfLatestToast(), AppRunner.waitUntil { AppTestRunner.server.events.isNotEmpty() })
        val sent = AppTestRunner.server.events.last()
        assertEquals(listOf("Koncert v parku", "Kultura", "Park u rybníka"), listOf(sent["title"], sent["category"], sent["place"]))
    }

    // rules

    private fun item(title: String, place: String? = null, start: String? = null) = ItemFull().apply {
        this.title = title
        this.place = place
        dates = start?.let { listOf(ItemDate().apply { startDate = LocalDateTime.parse(it).toDate(); endDate = startDate }) } ?: emptyList()
    }

    @Test
    fun searchIgnoresCaseAndDiacritics() {
        val items = listOf(item("Uzavírka ulice Pražská"), item("Koncert", place = "Náměstí T. G. Masaryka"), item("Výstava"))
        val needle = normalize("NÁMĚSTÍ".toLowerCase(cz.jalmevel.cityguide.filters.LOCALE))!!
        assertEquals(listOf("Koncert"), searchItemsBy(needle)(items).map { it?.title })
        assertEquals(listOf("Uzavírka ulice Pražská"), searchItemsBy("prazska")(items).map { it?.title })
        assertTrue(searchItemsBy("xyzzy")(items).isEmpty())
    }

    @Test
    fun sortingByTitleAndDateAndDateRange() {
        val items = listOf(item("Čtení", start = "2030-03-01T10:00"), item("Zpěv", start = "2030-01-01T10:00"),
            item("Akce"), item("Ctnost", start = "2030-02-01T10:00"))
        val mediator = ListItemMediatorLiveData(MutableLiveData(), null, null, null, null, MutableLiveData())
        assertEquals("diacritics are left out", listOf("Akce", "Čtení", "Ctnost", "Zpěv"), sortItemsBy(OptionType.ALPHABET_SORT.value, null, mediator)(items).map { it?.title })
        assertEquals(listOf("Zpěv", "Ctnost", "Čtení", "Akce"), sortItemsBy(OptionType.DATE_SORT.value, null, mediator)(items).map { it?.title })
        assertEquals(items, sortItemsBy(OptionType.DEFAULT_SORT.value, null, mediator)(items))
        val inFebruary = dateItemsBy(LocalDateTime.parse("2030-01-15T00:00"), LocalDateTime.parse("2030-02-15T00:00"))(items)
        assertEquals(listOf("Ctnost"), inFebruary.map { it?.title })
        assertEquals(listOf("Čtení"), dateItemsBy(LocalDateTime.parse("2030-02-15T00:00"), null)(items).map { it?.title })
    }

    @Test
    fun bookingNeedsNameValidEmailAndTerm() {
        val b = Booking().apply { name = "Jan"; email = "jan@example.cz"; time = "9:00" }
        assertTrue("the phone is optional here", b.isAllSetAndValid())
        assertFalse(Booking().apply { name = ""; email = "jan@example.cz"; time = "9:00" }.isAllSetAndValid())
        assertFalse(Booking().apply { name = "Jan"; email = "jan@"; time = "9:00" }.isAllSetAndValid())
        assertFalse(Booking().apply { name = "Jan"; email = "jan@example.cz"; time = "" }.isAllSetAndValid())
    }
}

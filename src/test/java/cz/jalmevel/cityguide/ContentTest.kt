/*
 * Drives MainActivity through AppRunner against the stub server that AppTestRunner holds, and
 * checks the content screens by the texts they show, by what the server received and by the
 * intents the app started. Screen tests move with the activity's navigator or by tapping, then
 * poll with AppRunner.waitUntil, because the import, the database queries and the network calls
 * finish off the main thread. The private helpers read a screen by walking its view tree after a
 * forced layout, so every read sees the state after the last idle. The tests under the rules
 * heading call the filter, sort and booking code directly on items built in memory, with no
 * activity.
 */
package cz.jalmevel.cityguide

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.provider.CalendarContract
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import cz.jalmevel.cityguide.fragment.ErrorFragment
import cz.jalmevel.cityguide.fragment.FilterFragment
import cz.jalmevel.cityguide.fragment.FilterFromToFragment
import cz.jalmevel.cityguide.fragment.ProfileFragmentEmailNotVerified
import cz.jalmevel.cityguide.fragment.QrCodeFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.fragment.Video2Fragment
import cz.jalmevel.cityguide.fragment.VideoFragment
import cz.jalmevel.cityguide.utils.CityguideDateUtils
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.et_gallery.PhotoPagerFragment
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
import cz.jalmevel.cityguide.model.Payment
import cz.jalmevel.cityguide.preparator.ItemDate
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.CityguidePrefsCache
import cz.jalmevel.cityguide.viewModel.Booking
import cz.jalmevel.et_kutils.normalize
import org.joda.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Date

/** The section list, item detail, the other section screens, booking, add event. */
@RunWith(AppTestRunner::class)
class ContentTest {

    /**
     * Gets the full item for a guid by observing the DAO's LiveData and running the looper until
     * the first non-null value arrives; if none arrives within waitUntil's default 20 seconds, the
     * !! on return throws.
     */
    private fun item(guid: Long): ItemFull {
        var item: ItemFull? = null
        App.database.itemDao().loadFullByGuid(guid).observeForever { item = it }
        AppRunner.waitUntil { item != null }
        return item!!
    }

    /**
     * Collects the shown EditTexts in depth-first layout order after a forced layout, so an index
     * picks the same field as long as the form is unchanged; isShown also drops fields that sit
     * under a hidden ancestor.
     */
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

    /**
     * Sets the text of the index-th shown field, then idles 800 ms so text watchers and any
     * filtering they start can reach the screen before the next read; an index past the list
     * throws.
     */
    private fun type(a: MainActivity, text: String, index: Int = 0) {
        edits(a)[index].setText(text)
        AppRunner.idle(800)
    }

    /** Taps the clickable view that holds the text (as a user taps a row or a button). */
    private fun tap(a: MainActivity, text: String) {
        AppRunner.layout(a.window.decorView)
        // A lambda so the lookup can run again after the scroll below; it compares trimmed text
        // exactly, with the same trim that texts uses.
        val hit = { AppRunner.find(a.window.decorView) { it is TextView && it.isShown && it.text.toString().trim() == text } }
        // When no laid-out view holds the text, the first shown RecyclerView is scrolled to its
        // last position and laid out again, which brings rows near the end of the list into view.
        if (hit() == null) {
            AppRunner.find(a.window.decorView) { it is RecyclerView && it.isShown }
                ?.let { (it as RecyclerView).scrollToPosition(it.adapter!!.itemCount - 1) }
            AppRunner.idle(300)
            AppRunner.layout(a.window.decorView)
        }
        var v: View? = hit()
        // Climbs from the matched label to its nearest ancestor with a click listener, because
        // rows and buttons often take the click on a container; reaching the root leaves v null
        // and fails the assertion.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        assertTrue("nothing to tap: $text", v != null)
        v!!.performClick()
        AppRunner.idle(1000)
    }

    /**
     * The same climb as tap, for a view already in hand, such as a field that opens a picker;
     * there is no assertion here, so a view with no clickable ancestor ends in a
     * NullPointerException.
     */
    private fun tapView(a: MainActivity, view: View) {
        var v: View? = view
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        AppRunner.idle(500)
    }

    /**
     * Section 1 lists news. Search is by normalized text, so the upper-case ASCII PRAZSKA matches
     * Pražská; a query that matches nothing shows the section's empty text, and an empty query
     * brings every row back before the tap.
     */
    @Test
    fun sectionListShowsRowsSearchesAndOpensDetail() {
        val a = startAtDashboard()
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
        a.onBackPressed()
        // Polled rather than read once, so the list on its return has time to bind its rows; the
        // comparison checks their order as well as which rows are present.
        assertTrue("the list again", AppRunner.waitUntil { rows(a) == listOf(DEN, UZAVIRKA, POPLATEK) })
    }

    /** Picks a position in the n-th visible spinner (a TextPickerWidget), as a user does. */
    private fun pick(a: MainActivity, label: String, n: Int = 0) {
        AppRunner.layout(a.window.decorView)
        val spinners = ArrayList<android.widget.Spinner>()
        // find serves only as a walker here: the predicate records each shown Spinner and returns
        // false, so the whole tree is visited and the spinners arrive in depth-first order.
        AppRunner.find(a.window.decorView) { if (it is android.widget.Spinner && it.isShown) spinners.add(it); false }
        val spinner = spinners[n]
        // Matches with equals on the adapter's items, so only adapters whose items are the label
        // strings match; first throws when no entry equals the label.
        val position = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == label }
        spinner.setSelection(position)
        AppRunner.idle(1000)
    }

    /**
     * Section 2 groups its items under the headers Památky and Sport; picking Sport in the first
     * spinner must leave only that header's items.
     */
    @Test
    fun headerSelectKeepsOneHeader() {
        val a = startAtDashboard()
        open(a, 2)
        assertTrue(AppRunner.texts(a).containsAll(listOf("Památky", "Svatá Hora", "Hornické muzeum", "Sport", "Aquapark")))
        pick(a, "Sport")
        val texts = AppRunner.texts(a)
        assertTrue(texts.contains("Aquapark"))
        assertFalse(texts.contains("Hornické muzeum"))
        assertFalse(texts.contains("Svatá Hora"))
    }

    /**
     * The rating goes through the dialog's RatingBar and its send button, and success is judged on
     * the server side: its ratings map must gain a record under radnice-101 whose last entry holds
     * 4.
     */
    @Test
    fun detailShowsBlocksAndSendsRating() {
        val a = startAtDashboard()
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

    /**
     * Opens several sections by number and checks each one by a known text; in section 11 the
     * lower-case ASCII query hornicke must match both Hornické items and leave Aquapark out.
     */
    @Test
    fun otherSectionScreensShowTheirItems() {
        val a = startAtDashboard()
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
        val a = startAtDashboard()
        a.navigator.navigateToBookings(item(201))
        // Waits for at least three shown fields as well as the fragment, because type indexes into
        // edits and would throw on a shorter list.
        AppRunner.waitUntil { AppRunner.currentFragment(a) is BookingFragment && edits(a).size >= 3 }
        type(a, "Jan Novák", 0)
        type(a, "jan@", 1)
        // The fourth shown field is the date; tapping it adds the library's DatePickerDialog as a
        // fragment, which the next line finds, and its selectable days are the free days the
        // server sent.
        tapView(a, edits(a)[3])
        val picker = a.supportFragmentManager.fragments.filterIsInstance<DatePickerDialog>().first()
        assertEquals("the free days from the server", 3, picker.selectableDays.size)
        // a day with no terms: the server's answer carries no entities
        picker.onDateSetListener.onDateSet(picker, 2030, 5, 20)
        AppRunner.idle(1500)
        // Months are zero-based: 2030, 5, 15 is 15 June 2030, and the server later receives it as
        // 15.6.2030.
        picker.onDateSetListener.onDateSet(picker, 2030, 5, 15)
        // Dismissed by hand, because onDateSet was called on the listener directly rather than
        // through the picker's own button.
        picker.dismiss()
        AppRunner.idle(1500)
        pick(a, "13:00")
        // A lambda so the button is looked up again after each change; it lays out first so
        // isEnabled is read from the current tree, and !! fails the test when the text is missing.
        val sendButton = { AppRunner.layout(a.window.decorView); AppRunner.find(a.window.decorView) { it is TextView && it.text.toString() == "Potvrdit rezervaci" }!! }
        // Name and term are already set at this point, so the only thing that turns sending on
        // between these two checks is the e-mail going from jan@ to a full address.
        assertFalse("an invalid e-mail keeps sending off", sendButton().isEnabled)
        type(a, "jan@example.cz", 1)
        assertTrue(sendButton().isEnabled)
        tap(a, "Potvrdit rezervaci")
        assertTrue(AppRunner.waitUntil { AppTestRunner.server.bookings.isNotEmpty() })
        val sent = AppTestRunner.server.bookings.last()
        assertEquals(listOf("Jan Novák", "jan@example.cz", "15.6.2030", "13:00"), listOf(sent["name"], sent["email"], sent["date"], sent["time"]))
    }

    /**
     * An empty form gets a toast that begins Vyplňte prosím. After title, place, description and
     * sender e-mail are filled in, start and end each take a date from the platform
     * DatePickerDialog and then a time from the TimePickerDialog that follows it.
     */
    @Test
    fun addEventFormRefusesEmptyAndSends() {
        val a = startAtDashboard()
        assertTrue(open(a, 15) is EventFragment)
        tap(a, a.getString(R.string.send_kutils))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Vyplňte prosím"))
        // Fields are found by their hint, so the order of the form's fields does not matter; first
        // throws when no shown field carries that hint.
        val field = { hint: String -> edits(a).first { it.hint?.toString() == hint } }
        field("Název akce").setText("Koncert v parku")
        field(a.getString(R.string.where_kutils)).setText("Park u rybníka")
        field("Popis").setText("Hraje městská kapela.")
        field(a.getString(R.string.email_sender_kutils)).setText("jan@example.cz")
        AppRunner.idle(500)
        // Start is 11 July 2030 and end 12 July 2030, month 6 being July when counted from zero;
        // each time dialog is confirmed with whatever time it shows.
        for ((hint, day) in listOf("Začátek" to 11, "Konec" to 12)) {
            tapView(a, field(hint))
            (ShadowDatePickerDialog.getLatestDialog() as android.app.DatePickerDialog).let { it.updateDate(2030, 6, day); it.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick() }
            AppRunner.idle(300)
            (ShadowTimePickerDialog.getLatestDialog() as android.app.TimePickerDialog).getButton(android.app.TimePickerDialog.BUTTON_POSITIVE).performClick()
            AppRunner.idle(500)
        }
        assertTrue(field("Konec").text.isNotBlank())
        tap(a, a.getString(R.string.send_kutils))
        // The latest toast text is the failure message, so a refused send reports why.
        assertTrue(ShadowToast.getTextOfLatestToast(), AppRunner.waitUntil { AppTestRunner.server.events.isNotEmpty() })
        val sent = AppTestRunner.server.events.last()
        // Kultura is expected as the category although this test never chooses one.
        assertEquals(listOf("Koncert v parku", "Kultura", "Park u rybníka"), listOf(sent["title"], sent["category"], sent["place"]))
    }

    /**
     * Keeps only the three known titles, in screen order, so an assertion can check both which
     * rows are shown and how they are ordered.
     */
    private fun rows(a: MainActivity) = AppRunner.texts(a).filter { it in listOf(DEN, UZAVIRKA, POPLATEK) }

    /** The activity the app started last (a browser, dialer, calendar, SMS app), null when none. */
    private fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * Confirms the latest platform date dialog with the given date; month counts from zero, as in
     * updateDate, so pickDate(2030, 2, 1) is 1 March 2030.
     */
    private fun pickDate(year: Int, month: Int, day: Int) {
        (ShadowDatePickerDialog.getLatestDialog() as android.app.DatePickerDialog).let { it.updateDate(year, month, day); it.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick() }
        AppRunner.idle(300)
    }

    /**
     * The period filter from 1 January to 1 March 2030 leaves UZAVIRKA as the only row. The
     * category filter Kultura then leaves none, and the chosen value is shown as a chip next to
     * the section's empty text.
     */
    @Test
    fun filterScreensNarrowTheList() {
        val a = startAtDashboard()
        open(a, 1)
        menu(a, "Období")
        waitFor<FilterFromToFragment>(a)
        view(a) { it is Button && it.text.startsWith(a.getString(R.string.filter_from)) }!!.performClick()
        pickDate(2030, 0, 1)
        view(a) { it is Button && it.text.startsWith(a.getString(R.string.filter_to)) }!!.performClick()
        pickDate(2030, 2, 1)
        tapText(a, a.getString(R.string.filter_apply))
        waitFor<ListFragmentFinal>(a)
        AppRunner.idle(1000)
        assertEquals("only what happens in the range", listOf(UZAVIRKA), rows(a))
        menu(a, a.getString(R.string.filter))
        waitFor<FilterFragment>(a)
        assertTrue(AppRunner.texts(a).containsAll(listOf("Kategorie", "Doprava", "Kultura", "Vstupné", "Zdarma")))
        tapText(a, "Kultura")
        tapText(a, a.getString(R.string.filter_apply))
        waitFor<ListFragmentFinal>(a)
        AppRunner.idle(1000)
        assertTrue("the checked value as a chip", AppRunner.texts(a).contains("Kultura"))
        assertTrue(rows(a).isEmpty())
        assertTrue(AppRunner.texts(a).contains("Žádné aktuality"))
    }

    @Test
    fun listSortsRefreshesHidesWithUndoAndMarksRead() {
        // a fresh install: no read times from earlier tests (CityguidePrefs and its cache outlive one test's app)
        CityguidePrefs.getPrefs().edit().clear().commit()
        (CityguidePrefsCache::class.java.getDeclaredField("sectionRead").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The prefs and the read-time cache are cleared before the activity starts; the dashboard
        // then counts both released news as unread and its bubble shows 2.
        val a = startAtDashboard()
        val bubble = { view(a) { it.id == R.id.bubbleTextView } as? TextView }
        assertTrue("two news released since never opened", AppRunner.waitUntil { bubble()?.text?.toString() == "2" })
        val list = open(a, 1) as ListFragmentFinal
        assertEquals(listOf(DEN, UZAVIRKA, POPLATEK), rows(a))
        // Gathers every shown row bubble with find's always-false predicate; two of the three rows
        // must carry one.
        val rowBubbles = ArrayList<View>().also { l -> AppRunner.find(a.window.decorView) { if (it.id == R.id.bubbleCardView && it.isShown) l.add(it); false } }
        assertEquals("the released news are marked new in the list", 2, rowBubbles.size)
        // The sorting dialog's third entry, at position 2, is clicked on its ListView; the rows
        // then follow their dates, with undated POPLATEK last.
        menu(a, a.getString(R.string.sorting))
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it.getChildAt(2), 2, 2) }
        AppRunner.idle(1000)
        assertEquals("by date, undated last", listOf(UZAVIRKA, DEN, POPLATEK), rows(a))
        // pull to refresh imports the section's update url again
        App.database.openHelper.writableDatabase.execSQL("UPDATE item SET title = 'x' WHERE guid = 102")
        // The refresh listener is taken from SwipeRefreshLayout's private mListener field and
        // called directly, which runs the same code as a pull gesture with no touch events.
        val swipe = list.w.swipeLayout!!
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh counts as done once the layout stops refreshing; the title is then read
        // straight from SQLite.
        assertTrue(AppRunner.waitUntil { !swipe.isRefreshing })
        App.database.openHelper.readableDatabase.query("SELECT title FROM item WHERE guid = 102").use { it.moveToFirst(); assertEquals(UZAVIRKA, it.getString(0)) }
        // swipe a row away, then undo
        list.showData()
        AppRunner.idle(500)
        val rv = list.w.recyclerView!!
        // ItemTouchHelper adds itself to the RecyclerView as an item decoration, so it is found
        // among the decorations; single fails when there is none or more than one.
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // Its callback sits in the private field mCallback; calling onSwiped with LEFT runs the
        // app's swipe handling without a drag.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val position = list.w.adapter!!.model.indexOfFirst { (it as? ListItemWidgetV2)?.titleText == DEN }
        // Scrolled into view and laid out, so that findViewHolderForAdapterPosition returns a
        // bound holder instead of null.
        rv.scrollToPosition(position)
        AppRunner.layout(a.window.decorView)
        callback.onSwiped(rv.findViewHolderForAdapterPosition(position)!!, ItemTouchHelper.LEFT)
        AppRunner.idle(1000)
        assertFalse(rows(a).contains(DEN))
        // The hide is also written to the database; each poll through item(101) adds a new
        // observer.
        assertTrue(AppRunner.waitUntil { item(101).hidden == true })
        tap(a, a.getString(R.string.snack_bar_undo))
        assertTrue(rows(a).contains(DEN))
        assertTrue(AppRunner.waitUntil { item(101).hidden != true })
        a.onBackPressed()
        AppRunner.idle(1000)
        assertTrue("opened: no unread bubble", bubble() == null)
    }

    /**
     * Each external action is checked by the intent it starts, taken from the shadow application's
     * queue of started activities.
     */
    @Test
    fun detailSharesFavoursOpensGalleryCalendarLinksAttachmentsRoute() {
        val a = startAtDashboard()
        a.navigator.navigateToDetail(itemGuid = 101, sharable = true)
        assertTrue(shows(a, DEN))
        // Drains that queue, since nextStartedActivity removes each intent it returns, so the next
        // started() sees only what the share action starts.
        while (started() != null) Unit
        menu(a, a.getString(R.string.share))
        // Share goes through a chooser, so the text sits in the chooser's EXTRA_INTENT and must
        // begin with the title.
        assertTrue(started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(DEN))
        menu(a, a.getString(R.string.favourite))
        assertTrue(CityguidePrefs.favoriteItems.contains(101L))
        // The first adapter position is the header with the photo. The photo counts as loaded once
        // an ImageView there holds a BitmapDrawable, and the header's first clickable view opens
        // the gallery, which must hold two photos.
        val header = (view(a) { it is RecyclerView } as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue("the photo loads from the local server", AppRunner.waitUntil { view(a, header) { (it as? ImageView)?.drawable is BitmapDrawable } != null })
        AppRunner.find(header) { it.hasOnClickListeners() }!!.performClick()
        assertTrue(AppRunner.waitUntil { AppRunner.currentFragment(a) is PhotoPagerFragment })
        val pager = view(a) { it is ViewPager } as ViewPager
        assertEquals(2, pager.adapter!!.count)
        assertTrue("the gallery's photo too", AppRunner.waitUntil { view(a, pager) { (it as? ImageView)?.drawable is BitmapDrawable } != null })
        a.onBackPressed()
        assertTrue(shows(a, DEN))
        // The date label is formatted with the same CityguideDateUtils call, so the tap finds it
        // in whatever format is in use; the intent it starts must be a calendar insert titled with
        // the item's name.
        tap(a, CityguideDateUtils.getFormattedDate(item(101).dates.first()))
        started()!!.let { assertEquals(Intent.ACTION_INSERT, it.action); assertEquals(DEN, it.getStringExtra(CalendarContract.Events.TITLE)) }
        tap(a, "Telefon")
        assertEquals("tel:+420318402111", started()!!.dataString)
        tap(a, "Web")
        assertEquals("https://www.pribram.example/", started()!!.dataString)
        a.navigator.navigateToDetail(itemGuid = 102)
        assertTrue(shows(a, UZAVIRKA))
        tap(a, "Mapa objížďky (PDF)")
        assertEquals("https://www.pribram.example/files/uzavirka.pdf", started()!!.dataString)
        tap(a, "Rozhodnutí")
        assertEquals("https://www.pribram.example/files/rozhodnuti.docx", started()!!.dataString)
        // Item 102 carries a GPX route, so the map must hold exactly one line annotation.
        tap(a, a.getString(R.string.show_on_map))
        assertTrue("the GPX route on the map", AppRunner.waitUntil { (AppRunner.currentFragment(a) as? SectionMapFragment)?.lineManager?.annotations?.size() == 1 })
    }

    @Test
    fun detailPaysByQrAndSmsShowsPromoAndParking() {
        val a = startAtDashboard()
        a.navigator.navigateToDetail(itemGuid = 104)
        assertTrue(shows(a, POPLATEK))
        while (started() != null) Unit
        // SMS payment opens smsto:90206 and puts the message text into the sms_body extra.
        tap(a, "Zaplatit SMS")
        started()!!.let { assertEquals("smsto:90206", it.dataString); assertEquals("PRIBRAM ODPAD", it.getStringExtra("sms_body")) }
        tap(a, "Více o odpadech")
        assertEquals("https://www.pribram.example/odpady", started()!!.dataString)
        tap(a, "ODPAD2030")
        // Tapping the promo code opens a dialog, and its positive button copies the code to the
        // clipboard.
        dialogButton(DialogInterface.BUTTON_POSITIVE)!!.performClick()
        AppRunner.idle(300)
        val clipboard = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("ODPAD2030", clipboard.primaryClip!!.getItemAt(0).text.toString())
        tap(a, "Zaplatit QR kódem")
        assertTrue(AppRunner.waitUntil { AppRunner.currentFragment(a) is QrCodeFragment })
        assertTrue(shows(a, a.getString(R.string.qr_payment_account, "123456789/0100")))
        assertTrue(AppRunner.texts(a).contains(a.getString(R.string.qr_payment_vs, "1337")))
        // the drawn QR code holds the payment in SPAYD, the account as its IBAN
        val qr = ((view(a) { (it as? ImageView)?.drawable is BitmapDrawable } as ImageView).drawable as BitmapDrawable).bitmap
        // The QR bitmap's pixels are copied row by row into one array for qrText; the expected
        // text carries the account as an IBAN, the amount 720.00 CZK, the variable symbol 1337 and
        // the message Odpad.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        assertEquals("SPD*1.0*ACC:CZ1801000000000123456789*AM:720.00*CC:CZK*X-VS:1337*MSG:Odpad", qrText(qr.width, qr.height, pixels))
        assertEquals("the account prefix goes into the IBAN", "CZ6508000000192000145399", Payment.iban("19-2000145399/0800"))
        a.navigator.navigateToDetail(itemGuid = 204)
        assertTrue(shows(a, "Aquapark"))
        // Item 204 is paid by MPLA; with no card yet, the app must move to the profile screen for
        // an unverified e-mail and show a dialog.
        tap(a, "MPLA platba")
        assertTrue("no MPLA card yet: the profile and a hint", AppRunner.waitUntil { AppRunner.currentFragment(a) is ProfileFragmentEmailNotVerified })
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun departuresVideoNoticeboardAndErrorScreens() {
        val a = startAtDashboard()
        a.navigator.navigateToDeparts(item(3501))
        // A departure row shows the line and the stop separated by two spaces, and any delay in
        // brackets after the time.
        assertTrue(shows(a, "1  Nádraží"))
        assertTrue(AppRunner.texts(a).containsAll(listOf("Výluka linky 2", "2  Svatá Hora", "10:12 (+3 min)")))
        assertTrue(open(a, 20) is Video2Fragment)
        val web = view(a) { it is WebView } as WebView
        // The video screen loads its URL into a WebView, which is read back through the shadow's
        // lastLoadedUrl.
        assertEquals("https://www.youtube.com/watch?v=example", shadowOf(web).lastLoadedUrl)
        a.navigator.navigateToVideo()
        assertTrue(AppRunner.waitUntil { AppRunner.currentFragment(a) is VideoFragment })
        assertTrue(shows(a, a.getString(R.string.video_missing)))
        open(a, 9)
        val texts = AppRunner.texts(a)
        // The check also fails when either notice is missing: an absent first title gives -1,
        // which lies outside the range, and an absent second one makes the range 0 until -1, which
        // is empty.
        assertTrue("newest first", texts.indexOf("Veřejná vyhláška") in 0 until texts.indexOf("Oznámení o výběrovém řízení"))
        // a dashboard class that cannot be made gives the error screen
        val broken = object : ContextWrapper(a) {
            override fun getResources() = object : Resources(a.assets, a.resources.displayMetrics, a.resources.configuration) {
                override fun getString(id: Int) = if (id == R.string.dashboard_default_class) "cz.jalmevel.cityguide.Missing" else super.getString(id)
            }
        }
        a.navigator.navigateToDashboard(broken)
        assertTrue(AppRunner.waitUntil { AppRunner.currentFragment(a) is ErrorFragment })
        assertTrue(shows(a, a.getString(R.string.error_screen_text)))
    }

    // rules

    private fun item(title: String, place: String? = null, start: String? = null) = ItemFull().apply {
        this.title = title
        this.place = place
        // A start gives one ItemDate whose end equals its start; with no start the dates list is
        // empty.
        dates = start?.let { listOf(ItemDate().apply { startDate = LocalDateTime.parse(it).toDate(); endDate = startDate }) } ?: emptyList()
    }

    @Test
    fun searchIgnoresCaseAndDiacritics() {
        val items = listOf(item("Uzavírka ulice Pražská"), item("Koncert", place = "Náměstí T. G. Masaryka"), item("Výstava"))
        // The needle is lower-cased in the filters' LOCALE and then normalized, so NÁMĚSTÍ matches
        // the place Náměstí; the search covers place as well as title.
        val needle = normalize("NÁMĚSTÍ".toLowerCase(cz.jalmevel.cityguide.filters.LOCALE))!!
        assertEquals(listOf("Koncert"), searchItemsBy(needle)(items).map { it?.title })
        // prazska is already lower-case ASCII, so it is passed as it is.
        assertEquals(listOf("Uzavírka ulice Pražská"), searchItemsBy("prazska")(items).map { it?.title })
        assertTrue(searchItemsBy("xyzzy")(items).isEmpty())
    }

    @Test
    fun sortingByTitleAndDateAndDateRange() {
        val items = listOf(item("Čtení", start = "2030-03-01T10:00"), item("Zpěv", start = "2030-01-01T10:00"),
            item("Akce"), item("Ctnost", start = "2030-02-01T10:00"))
        val mediator = ListItemMediatorLiveData(MutableLiveData(), null, null, null, null, MutableLiveData())
        // Alphabetical sort leaves diacritics out: Čtení compares as cteni, which comes before
        // ctnost because e comes before n.
        assertEquals("diacritics are left out", listOf("Akce", "Čtení", "Ctnost", "Zpěv"), sortItemsBy(OptionType.ALPHABET_SORT.value, null, mediator)(items).map { it?.title })
        // Date sort goes up by start date: Zpěv in January, Ctnost in February, Čtení in March,
        // and Akce, which has no dates, last.
        assertEquals(listOf("Zpěv", "Ctnost", "Čtení", "Akce"), sortItemsBy(OptionType.DATE_SORT.value, null, mediator)(items).map { it?.title })
        assertEquals(items, sortItemsBy(OptionType.DEFAULT_SORT.value, null, mediator)(items))
        // The range from 15 January to 15 February 2030 holds only Ctnost on 1 February; with a
        // null end, only Čtení, on 1 March, starts after 15 February, and the undated Akce is left
        // out both times.
        val inFebruary = dateItemsBy(LocalDateTime.parse("2030-01-15T00:00"), LocalDateTime.parse("2030-02-15T00:00"))(items)
        assertEquals(listOf("Ctnost"), inFebruary.map { it?.title })
        assertEquals(listOf("Čtení"), dateItemsBy(LocalDateTime.parse("2030-02-15T00:00"), null)(items).map { it?.title })
    }

    @Test
    fun bookingNeedsNameValidEmailAndTerm() {
        // No phone is set, yet the booking is valid; each of the three cases after it breaks one
        // required part: an empty name, an e-mail with no domain, an empty time.
        val b = Booking().apply { name = "Jan"; email = "jan@example.cz"; time = "9:00" }
        assertTrue("the phone is optional here", b.isAllSetAndValid())
        assertFalse(Booking().apply { name = ""; email = "jan@example.cz"; time = "9:00" }.isAllSetAndValid())
        assertFalse(Booking().apply { name = "Jan"; email = "jan@"; time = "9:00" }.isAllSetAndValid())
        assertFalse(Booking().apply { name = "Jan"; email = "jan@example.cz"; time = "" }.isAllSetAndValid())
    }

    /**
     * Titles of the three section 1 news items, shared by rows and by the list assertions.
     */
    private companion object {
        const val DEN = "Den otevřených dveří na radnici"
        const val UZAVIRKA = "Uzavírka ulice Pražská"
        const val POPLATEK = "Poplatek za odpad"
    }
}

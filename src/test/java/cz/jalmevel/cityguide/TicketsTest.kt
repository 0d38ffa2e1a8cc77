/*
 * Drives the ticket and defect screens end to end under Robolectric against a test server, then
 * checks both what the screens show and what the server received. Private helpers supply the
 * inputs the platform would normally provide: photo picker results, a map pick with the address
 * service run inline, taps on map markers, and list scrolling. Tests share state through the
 * server, the TicketPrefs drafts and the TicketProfiPrefs login. For that reason the @After method
 * clears the login and the drafts, and tests that change remote config restore it in a finally
 * block. Each test starts the activity and waits for a fragment before it acts on that fragment.
 */
package cz.jalmevel.cityguide

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.mapbox.mapboxsdk.geometry.LatLng
import cz.jalmevel.cityguide.fragment.LocationPickerFragment
import cz.jalmevel.cityguide.fragment.TicketCommentDialogFragment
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
import org.junit.After
import org.junit.Test
import cz.jalmevel.cityguide.fragment.TicketProfiLoginFragment
import cz.jalmevel.cityguide.fragment.TicketProfiMapFragment
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.fragment.DefectsListFragment
import cz.jalmevel.cityguide.fragment.DefectsFragment
import cz.jalmevel.cityguide.fragment.MapBoxMapFragment
import android.content.DialogInterface
import cz.jalmevel.et_kutils.tickets.TicketCategory
import cz.jalmevel.et_kutils.tickets.TicketDraftLocal
import android.view.MotionEvent
import android.os.SystemClock
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.FileProvider
import android.graphics.Bitmap
import org.robolectric.shadows.ShadowDialog
import cz.jalmevel.cityguide.config.RemoteConfig
import cz.jalmevel.cityguide.repository.TicketRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.tickets.TicketDraft
import cz.jalmevel.et_kutils.tickets.Ticket
import cz.jalmevel.et_kutils.tickets.TicketProfiLoginRes
import cz.jalmevel.et_kutils.tickets.Data
import cz.jalmevel.et_kutils.tickets.TicketSettings
import cz.jalmevel.cityguide.utils.TicketProfiPrefs
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Assertions read the server's records as maps keyed by field name, for example a ticket's status,
 * comments and images.
 */
@RunWith(AppTestRunner::class)
class TicketsTest {

    /**
     * This is a getter, so every access reads whatever server AppTestRunner currently holds
     * instead of a copy taken when the test object was built.
     */
    private val server get() = AppTestRunner.server

    /** A small JPEG in the cache, readable through the content resolver. */
    private fun photo(name: String): Uri {
        // The file goes in the cache directory under the given name. Its content is a 40 by 30
        // ARGB bitmap compressed to JPEG at quality 90.
        val f = File(RuntimeEnvironment.getApplication().cacheDir, name)
        f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val uri = Uri.fromFile(f)
        // Registering the stream lets the app open this file Uri through the shadowed content
        // resolver, as it would open a gallery Uri.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, f.inputStream())
        return uri
    }

    /** Taps the empty photo slot under [root], chooses the gallery (or the camera) and gets a picture back. */
    private fun pickPhoto(a: MainActivity, name: String, root: View = a.window.decorView, camera: Boolean = false) {
        AppRunner.layout(root)
        // Several views can share the id btn, so only views that are shown count. The caller
        // passes a dialog root to aim at the slot inside that dialog.
        val slot = AppRunner.find(root) { it.id == R.id.btn && it.isShown }
        assertNotNull("photo slot", slot)
        slot!!.performClick()
        // The idle gives the selector dialog time to appear, so that answerPicker reads the right
        // latest dialog.
        AppRunner.idle(200)
        answerPicker(a, name, camera)
    }

    /** In the photo selector shown, chooses the gallery (or the camera), which gives a picture back. */
    private fun answerPicker(a: MainActivity, name: String, camera: Boolean = false) {
        val app = RuntimeEnvironment.getApplication()
        // Both read permissions and the camera permission are granted before the choice, so the
        // choice can go straight on to start the picker activity that is checked below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // The index follows the order of the selector's items: 0 picks the gallery and 1 picks the
        // camera.
        val choice = if (camera) 1 else 0   // "Galerie", "Fotoaparát"
        // FileProvider keeps its roots in a static cache, made with the data folder of the test that ran first
        if (camera) (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The selector can be a platform or an AppCompat AlertDialog, and each kind is clicked its
        // own way. Any other dialog matches neither branch, and then the picker assertion below
        // fails.
        when (val d = ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> shadowOf(d).clickOnItem(choice)
            is androidx.appcompat.app.AlertDialog -> d.listView.performItemClick(null, choice, choice.toLong())
        }
        AppRunner.idle(200)
        // This takes the started-for-result activity that the choice produced. If none was
        // started, the assertion fails.
        val started = shadowOf(a).nextStartedActivityForResult
        assertNotNull("picker opened", started)
        if (camera) {
            // the camera app writes the photo where the picker's file provider points (files/multipicker/)
            val out = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            File(File(app.filesDir, "multipicker"), out.lastPathSegment!!).outputStream().use {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            // A camera result carries no data Intent, so the app must read the file it named
            // itself.
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null)
        } else {
            // A gallery result carries the photo's Uri as data, made readable by photo().
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(photo(name)))
        }
        // The idle lets the app process the picked photo before the caller checks the send button
        // or the image count.
        AppRunner.idle(300)
    }

    /** The location field, a map tap, confirm; the address service answers. */
    private fun pickLocation(a: MainActivity, form: TicketCreateFragment) {
        // The field found by its where_kutils label opens the location picker as a child fragment
        // of the form.
        field(a, a.getString(R.string.where_kutils))!!.performClick()
        // The code waits until the picker has a view, because placeMarker and the confirm button
        // below both need it.
        assertTrue(AppRunner.waitUntil { form.childFragmentManager.fragments.any { it is LocationPickerFragment && it.view != null } })
        val picker = form.childFragmentManager.fragments.first { it is LocationPickerFragment } as LocationPickerFragment
        // The marker is placed directly rather than through a map touch.
        picker.placeMarker(LatLng(49.6899, 14.0104))
        picker.requireView().findViewById<Button>(R.id.locationPickerConfirmButton).performClick()
        AppRunner.idle(200)
        // Robolectric only records started services, so the queue is drained here. Only
        // FetchAddressIntentService is run by hand, and every other queued service is dropped.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent = app.nextStartedService
        while (intent != null) {
            if (intent.component?.className == FetchAddressIntentService::class.java.name) {
                // create() runs the service's onCreate before its intent is handled.
                val service = Robolectric.buildIntentService(FetchAddressIntentService::class.java, intent).create().get()
                // onHandleIntent is protected, so it is reached by reflection. It runs
                // synchronously here, so the address is ready after the idle that follows.
                FetchAddressIntentService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
                    .apply { isAccessible = true }.invoke(service, intent)
            }
            intent = app.nextStartedService
        }
        AppRunner.idle(200)
    }

    /** A ticket a citizen reported, through the app's ticket API; its id. */
    private fun reportTicket(title: String, at: LatLng): String {
        // The description is derived from the title, so "X" gives "Popis: X". The category id is
        // always "3".
        val draft = TicketDraft().apply { this.title = title; description = "Popis: $title"; latitude = at.latitude; longitude = at.longitude; ticketCategoryId = "3" }
        var id: String? = null
        // Only a SUCCESS emission sets the id; loading and error emissions leave it null. On
        // failure, waitUntil times out and the assertion fails.
        TicketRepository.createTicket(draft).observeForever { if (it.status == Status.SUCCESS) id = it.data?.body?.ticket?.id }
        assertTrue(AppRunner.waitUntil { id != null })
        return id!!
    }

    /** A tap on the map at the point (a marker). */
    private fun tapMap(map: MapBoxMapFragment, at: LatLng) {
        // Laying out gives the map view a size, so the projection returns real screen coordinates.
        AppRunner.layout(map.requireActivity().window.decorView)
        val view = map.requireView().findViewById<View>(R.id.mapBoxMapView)
        // The projection turns the LatLng into the pixel where that point's marker is drawn.
        val p = map.mapBoxMap!!.projection.toScreenLocation(at)
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same pixel, 50 ms apart and sharing downTime t, form a single
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0))
        AppRunner.idle(300)
    }

    /** Scrolls the list under [root] until the text is on screen (the ticket window is short). */
    private fun scrollTo(a: MainActivity, root: View, text: String): Boolean = AppRunner.waitUntil {
        // The RecyclerView is looked up again on each try. The cast throws if the root holds none.
        val rv = AppRunner.find(root) { it is RecyclerView } as RecyclerView
        (0 until (rv.adapter?.itemCount ?: 0)).any { i ->
            rv.scrollToPosition(i)
            // The scan checks the screen texts after scrolling to each position and stops at the
            // first match. waitUntil repeats the whole scan until it matches or times out.
            AppRunner.texts(a).contains(text)
        }
    }

    /** Sets a remote config value as a fetch would (after the start, which reads the config). */
    private fun setRC(name: String, value: Any) =
        RemoteConfig::class.java.getDeclaredField(name).apply { isAccessible = true }.set(RC, value)

    /**
     * Runs after every test so that no login or draft carries over. A null draft list means there
     * is nothing to delete.
     */
    @After
    fun logOutAndDropDrafts() {
        TicketProfiPrefs.setResponse(null)
        TicketPrefs.getInCompleteTickets()?.forEach { TicketPrefs.deleteInCompleteTicketById(it.id) }
    }

    /**
     * Opens the new-ticket form from the ticket list and returns it once shown.
     */
    private fun newTicketForm(a: MainActivity): TicketCreateFragment {
        val list = waitFor<TicketListFragment>(a)
        // The menu is used only after the list has both its items and at least one category.
        assertTrue(AppRunner.waitUntil { list.items != null && list.categories.isNotEmpty() })
        menu(a, a.getString(R.string.ticket_new))
        return waitFor(a)
    }

    // rule: back on an unsent form keeps a draft, shown in the list and resumed with its texts and category
    @Test
    fun draftSavedOnBackAndResumed() {
        // The defects deep link opens on the ticket list, which is where newTicketForm expects to
        // start.
        val a = start("cityguide://defects")
        val form = newTicketForm(a)
        type(a, "Název", "Koncept lampy")
        (view(a) { it is Spinner } as Spinner).setSelection(2)   // "Zeleň"
        // The idle lets the spinner's selection reach the form before back is pressed.
        AppRunner.idle(200)
        // Back on an unsent form asks whether to keep a draft, and the positive button keeps it.
        a.onBackPressed()
        AppRunner.idle(200)
        dialogButton(DialogInterface.BUTTON_POSITIVE)!!.performClick()
        waitFor<TicketListFragment>(a)
        // The kept draft is stored in TicketPrefs under its title.
        assertTrue(TicketPrefs.getInCompleteTickets()!!.any { it.title == "Koncept lampy" })
        assertTrue(shows(a, a.getString(R.string.tickets_drafts)))
        // Tapping the draft in the list resumes it in a new form.
        tapText(a, "Koncept lampy")
        val resumed = waitFor<TicketCreateFragment>(a)
        AppRunner.idle(200)
        assertEquals("Koncept lampy", field(a, "Název")!!.text.toString())
        assertTrue(AppRunner.texts(a).contains("Zeleň"))
        // Spinner position 2 shows "Zeleň", and the resumed draft keeps that category's id, "3".
        assertEquals("3", resumed.ticket.ticketCategoryId)
        TicketPrefs.getInCompleteTickets()!!.forEach { TicketPrefs.deleteInCompleteTicketById(it.id) }
    }

    // rule: the status texts of the API's numbers
    @Test
    fun statusTexts() {
        // The numbers 0 to 4 map in order to these five texts, so 4 gives "Uzavřeno". An unknown
        // number such as 9 and null both give null.
        assertEquals(listOf("Nový", "V řešení", "Vyřešeno", "Zamítnuto", "Uzavřeno"),
            (0..4).map { TicketStatus.fromStatus(it)!!.text })
        assertNull(TicketStatus.fromStatus(9))
        assertNull(TicketStatus.fromStatus(null))
    }

    // rule: a resumed draft shows its own category, also when its id is part of another key ("1_12" holds "2")
    @Test
    fun draftShowsItsOwnCategory() {
        val a = start("cityguide://home")
        // The category ids are "12" and "2", and sortIndex runs 1 and 2 from i + 1.
        val cats = listOf("12" to "Chodníky", "2" to "Lampy").mapIndexed { i, (id, name) ->
            TicketCategory().apply { this.id = id; this.name = name; sortIndex = i + 1 }
        }
        val draft = TicketDraftLocal().apply { title = "Tma"; ticketCategoryId = "2" }
        // The draft is stored before navigating, because newInstance receives only its id together
        // with the category list.
        TicketPrefs.addUnCompleteTicket(draft)
        a.navigator.navigate(TicketCreateFragment.newInstance(draft.id, cats))
        waitFor<TicketCreateFragment>(a)
        AppRunner.idle(200)
        // With category id "2", only "Lampy" may show. "Chodníky", whose id "12" contains "2",
        // must not show.
        assertTrue(AppRunner.texts(a).contains("Lampy"))
        assertFalse(AppRunner.texts(a).contains("Chodníky"))
        TicketPrefs.deleteInCompleteTicketById(draft.id)
    }

    // A ticket with title, description, category, place, phone and a photo is sent, kept, listed and opened
    @Test
    fun ticketWithPhotoIsSentListedAndOpened() {
        val a = start("cityguide://defects")
        val form = newTicketForm(a)
        type(a, "Název", "Rozbitá lampa")
        type(a, "Popis", "Nesvítí u školy")
        (view(a) { it is Spinner } as Spinner).setSelection(1)   // "Veřejné osvětlení"
        type(a, "Telefonní číslo", "+420777123456")
        pickLocation(a, form)
        // Title, description, category, phone and place are all set, yet the form cannot be sent
        // until a photo is added.
        assertFalse("no photo: cannot be sent", form.fab!!.isEnabled)
        pickPhoto(a, "lampa.jpg")
        assertTrue(form.fab!!.isEnabled)
        // The camera writes its own file name, so the name argument is empty.
        pickPhoto(a, "", camera = true)
        assertEquals(2, form.ticket.imagesPath.size)
        form.fab!!.performClick()
        waitFor<TicketListFragment>(a)
        assertTrue(AppRunner.texts(a).toString(), shows(a, "Rozbitá lampa"))
        // The last matching record is taken in case another test sent the same title.
        val sent = server.tickets.values.last { it["title"] == "Rozbitá lampa" }
        assertEquals("Nesvítí u školy", sent["description"])
        assertEquals("Veřejné osvětlení", (sent["category"] as Map<*, *>)["name"])
        assertEquals("+420777123456", sent["phoneNumber"])
        // The latitude is compared within 0.0001 of the picked point.
        assertEquals(49.6899, sent["latitude"] as Double, 0.0001)
        assertEquals(2, (sent["images"] as List<*>).size)
        tapText(a, "Rozbitá lampa")
        val detail = waitFor<TicketDetailFragment>(a)
        assertTrue(shows(a, "Nesvítí u školy"))
        val texts = AppRunner.texts(a)
        assertTrue(texts.toString(), texts.containsAll(listOf("Nový", "Veřejné osvětlení", a.getString(R.string.show_on_map))))
        // The detail's images must equal exactly the list the server stored.
        assertEquals(sent["images"], detail.ticketDetailViewModel.ticket.value!!.images)
        tapText(a, a.getString(R.string.show_on_map))
        val onMap = waitFor<SectionMapFragment>(a)
        // The map screen receives exactly one ItemFull in its ITEMS argument. single() fails on
        // zero or on several items.
        val place = (onMap.requireArguments().getSerializable(SectionMapFragment.ITEMS) as List<*>).single() as ItemFull
        assertEquals("Rozbitá lampa", place.title)
        assertEquals(49.6899, (place.latitude as Number).toDouble(), 0.001)
    }

    // A professional logs in from the hidden settings row, opens a ticket on the map,
    // adds an internal comment with a photo, edits the ticket and closes it
    @Test
    fun profiCommentsEditsAndClosesATicket() {
        val a = start()
        val at = LatLng(49.70, 13.99)
        // The ticket is reported through the API before login, so the professional's map can load
        // it.
        val id = reportTicket("Spadlý strom", at)
        tapText(a, "Nastavení")
        waitFor<SettingsFragment>(a)
        // Six taps on the "-" row open the hidden login screen.
        repeat(6) { tapText(a, "-") }
        waitFor<TicketProfiLoginFragment>(a)
        type(a, a.getString(R.string.ticket_profi_login), "technik")
        type(a, a.getString(R.string.ticket_profi_password), "heslo123")
        tapText(a, a.getString(R.string.log_in))
        val map = waitFor<TicketProfiMapFragment>(a)
        // The code waits for the symbol manager and the ticket, because tapMap needs the map ready
        // and the marker present.
        assertTrue(AppRunner.waitUntil { map.symbolManager != null && map.tickets.any { it.id == id } })
        tapMap(map, at)
        assertTrue(shows(a, "Spadlý strom"))
        val window = map.requireView().findViewById<View>(R.id.infoWindowFrameLayout)
        // Scrolling to the internal comments header first puts the matching "Přidat komentář" on
        // screen.
        assertTrue(scrollTo(a, window, "Interní komentáře"))
        assertTrue(scrollTo(a, window, "Přidat komentář"))
        tapText(a, "Přidat komentář")   // the internal one comes first
        // The comment dialog is the latest dialog and is an AppCompat AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val root = dialog.window!!.decorView
        // Laying out the dialog root lets find see its shown views.
        AppRunner.layout(root)
        (AppRunner.find(root) { it is EditText } as EditText).setText("Technik na místě")
        // Passing the dialog root limits the photo slot search to the dialog.
        pickPhoto(a, "strom.jpg", root)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).apply { assertTrue(isEnabled) }.performClick()
        assertTrue(AppRunner.waitUntil { (server.tickets[id]!!["comments"] as List<*>).isNotEmpty() })
        val comment = (server.tickets[id]!!["comments"] as List<*>).last() as Map<*, *>
        // The comment must hold its text, be non-public, carry the author "profi-1" and have one
        // image.
        assertEquals(listOf("Technik na místě", false, "profi-1", 1), listOf(comment["text"], comment["public"], comment["author"], (comment["images"] as List<*>).size))
        assertTrue(scrollTo(a, window, "Technik na místě"))

        assertTrue(scrollTo(a, window, "Uzavřít ticket"))
        tapText(a, "Uzavřít ticket")
        // The close is confirmed in the dialog.
        dialogButton(DialogInterface.BUTTON_POSITIVE)!!.performClick()
        // Status 4 is the closed state, which statusTexts maps to "Uzavřeno".
        assertTrue(AppRunner.waitUntil { server.tickets[id]!!["status"] == 4 })
        assertTrue(scrollTo(a, window, "Uzavřeno"))
        // The map's own ticket list must reload and show status 4 as well.
        assertTrue("map refreshed", AppRunner.waitUntil { map.tickets.first { it.id == id }.status == 4 })

        assertTrue(scrollTo(a, window, "Upravit ticket"))
        tapText(a, "Upravit ticket")
        val edit = waitFor<TicketCreateFragment>(a)
        type(a, "Název", "Spadlý strom v parku")
        // back closes the location picker and keeps the edit
        field(a, a.getString(R.string.where_kutils))!!.performClick()
        assertTrue(AppRunner.waitUntil { edit.childFragmentManager.fragments.any { it is LocationPickerFragment && it.view != null } })
        // Back must close only the child location picker. The edit form stays current with an
        // empty child back stack.
        a.onBackPressed()
        AppRunner.idle(300)
        assertTrue(AppRunner.currentFragment(a) === edit && edit.childFragmentManager.backStackEntryCount == 0)
        edit.fab!!.performClick()
        // Sending the edit must update the title on the server, after which the app returns to the
        // professional map.
        assertTrue(AppRunner.waitUntil { server.tickets[id]!!["title"] == "Spadlý strom v parku" })
        waitFor<TicketProfiMapFragment>(a)
    }

    // rule: where closing asks for a comment with a photo, the comment starts with the close text,
    // is sent only with a photo, and closes the ticket publicly
    @Test
    fun closingCommentStartsWithTheCloseTextAndNeedsAPhoto() {
        val a = start()
        val id = reportTicket("Černá skládka", LatLng(49.68, 14.0))
        // The login response is set directly instead of logging in. Its settings allow closing and
        // require a photo with the closing comment.
        TicketProfiPrefs.setResponse(TicketProfiLoginRes().apply {
            data = Data().apply {
                this.id = "profi-1"
                settings = TicketSettings().apply { allowCloseTickets = true; closeTicketCommentPhoto = true }
            }
        })
        // The detail is opened directly with a Ticket that holds only the id and title.
        a.navigator.navigate(TicketDetailFragment.newInstance(Ticket().apply { this.id = id; title = "Černá skládka" }, true))
        waitFor<TicketDetailFragment>(a)
        assertTrue(shows(a, "Uzavřít ticket"))
        tapText(a, "Uzavřít ticket")
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val root = dialog.window!!.decorView
        AppRunner.layout(root)
        // The comment field starts out filled with the close text.
        assertEquals("Závada byla odstraněna.", (AppRunner.find(root) { it is EditText } as EditText).text.toString())
        val send = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // Without a photo the send button stays disabled.
        assertFalse("no photo", send.isEnabled)
        pickPhoto(a, "skladka.jpg", root)
        assertTrue("with a photo", send.isEnabled)
        // the screen starts again after the picker app: the filled comment can still be sent
        val commentDialog = AppRunner.currentFragment(a)!!.childFragmentManager.fragments.filterIsInstance<TicketCommentDialogFragment>().single()
        // Calling onStop and then onStart on the dialog fragment mimics returning from the picker
        // app. The send state must survive that.
        commentDialog.onStop()
        commentDialog.onStart()
        assertTrue("started again", send.isEnabled)
        send.performClick()
        assertTrue(AppRunner.waitUntil { server.tickets[id]!!["status"] == 4 })
        val comment = (server.tickets[id]!!["comments"] as List<*>).last() as Map<*, *>
        // The closing comment must keep the close text, be public and carry one image.
        assertEquals(listOf("Závada byla odstraněna.", true, 1), listOf(comment["text"], comment["public"], (comment["images"] as List<*>).size))
        assertTrue(shows(a, "Uzavřeno"))
    }

    // An old-ticketing defect is sent, listed under the user's id, opened, and opened by a type-7 link
    @Test
    fun oldDefectIsSentListedAndOpenedFromALink() {
        val a = start()
        // Remote config is changed after start() and restored in the finally block, so later tests
        // see the default ticketing again.
        setRC("hasOldTicketing", true)
        try {
            a.navigator.navigate("cityguide://defects")
            waitFor<DefectsListFragment>(a)
            menu(a, a.getString(R.string.defect_new))
            waitFor<DefectsFragment>(a)
            AppRunner.idle(300)
            type(a, "Název", "Výmol v ulici")
            type(a, "Popis", "Hluboký výmol")
            // Here the place is typed as text, not picked on a map.
            type(a, a.getString(R.string.where_kutils), "Náměstí T. G. Masaryka")
            type(a, a.getString(R.string.email_sender_kutils), "obcan@example.cz")
            tapText(a, a.getString(R.string.select_photo_kutils))
            // The select-photo button is tapped by its text, so answerPicker answers the selector
            // directly instead of going through pickPhoto's slot.
            answerPicker(a, "vymol.jpg")
            tapText(a, a.getString(R.string.send_kutils))
            assertTrue(AppRunner.waitUntil { server.defects.any { it["title"] == "Výmol v ulici" } })
            val sent = server.defects.last { it["title"] == "Výmol v ulici" }
            // userId must equal the instance id that CityguidePrefs derives from the token.
            assertEquals(listOf("Hluboký výmol", "Komunikace", "obcan@example.cz", CityguidePrefs.getInstanceIdFromToken()),
                listOf(sent["description"], sent["category"], sent["email"], sent["userId"]))
            assertEquals(1, (sent["images"] as List<*>).size)
            waitFor<DefectsListFragment>(a)
            assertTrue(shows(a, "Výmol v ulici"))
            tapText(a, "Výmol v ulici")
            waitFor<DefectsFragment>(a)
            assertTrue(shows(a, "Hluboký výmol"))
            // a push of type 7 with the defect's guid opens it at the start
            val b = AppRunner.launch(Intent(a, MainActivity::class.java)
                .putExtra(DEEPLINK_ITEM_GUID, (sent["guid"] as Number).toLong()).putExtra(DEEPLINK_ITEM_TYPE, 7)).get()
            waitFor<DefectsFragment>(b)
            assertTrue(shows(b, "Hluboký výmol"))
        } finally {
            setRC("hasOldTicketing", false)
        }
    }

    // rule: send only with title, description, place and a photo; a required phone must be valid
    @Test
    fun sendNeedsTextsPlacePhotoAndAValidRequiredPhone() {
        val a = start()
        // The previous ticketing config is saved so that finally can put it back.
        val before = RC.ticketing
        // The phone number field is shown and is required.
        setRC("ticketing", RemoteConfig.Ticketing(null, hasPhoneNumber = true, phoneNumberRequired = true))
        try {
            a.navigator.navigate("cityguide://defects")
            val form = newTicketForm(a)
            type(a, "Název", "Graffiti")
            type(a, "Popis", "Posprejovaná zeď")
            pickPhoto(a, "zed.jpg")
            // A photo without a place keeps the send button disabled.
            assertFalse("no place", form.fab!!.isEnabled)
            pickLocation(a, form)
            assertFalse("no phone", form.fab!!.isEnabled)
            // "12" is not accepted as a valid phone number.
            type(a, "Telefonní číslo", "12")
            assertFalse("invalid phone", form.fab!!.isEnabled)
            type(a, "Telefonní číslo", "+420777123456")
            assertTrue(form.fab!!.isEnabled)
            // Clearing the description disables sending again, so every condition is checked on
            // each change and not only once.
            type(a, "Popis", "")
            assertFalse("no description", form.fab!!.isEnabled)
        } finally {
            setRC("ticketing", before)
        }
    }
}

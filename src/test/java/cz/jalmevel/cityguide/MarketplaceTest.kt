/*
 * Runs the citizen-offer editor and the marketplace end to end against the test server. It covers
 * creating, editing, marking sold and deleting offers, creating and editing marketplace items with
 * every field, rating, the forms' send conditions, photo and file slots, and the EditorItem
 * conversion. Tests reach screens by tapping texts, typing into fields found by their hint and
 * waiting for fragment types, then check both the UI and what the server stored. Ownership of
 * editor items rests on the player id written into the OneSignal shared preferences, so that value
 * is set before an editor screen opens. Choosers are answered by calling onActivityResult directly
 * with files written to the cache directory.
 */
package cz.jalmevel.cityguide

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.kbeanie.multipicker.api.Picker
import com.mapbox.mapboxsdk.maps.MapView
import androidx.appcompat.widget.AppCompatImageButton
import cz.jalmevel.cityguide.fragment.LocationPickerFragment
import cz.jalmevel.cityguide.fragment.MpRatingDialogFragment
import org.robolectric.Shadows.shadowOf
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import cz.jalmevel.et_kutils.FetchAddressIntentService
import java.io.File
import android.widget.RatingBar
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.EditorItemFragment
import cz.jalmevel.cityguide.fragment.ListEditorFragmentFinal
import cz.jalmevel.cityguide.fragment.MPListFragment
import cz.jalmevel.cityguide.fragment.MpItemCreateFragment
import cz.jalmevel.cityguide.fragment.mpBasicConf
import cz.jalmevel.cityguide.fragment.mpFilterConf
import cz.jalmevel.cityguide.utils.AttachmentBase64
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.PaymentInfo
import cz.jalmevel.cityguide.utils.SellStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import android.widget.CompoundButton
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class MarketplaceTest {

    /**
     * A getter, so each access reads the runner's current server instead of one captured when the
     * test class is built.
     */
    private val server get() = AppTestRunner.server

    /** The editor list from its dashboard tile; the device has its OneSignal player id (the owner of its items). */
    private fun openEditor(a: MainActivity): ListEditorFragmentFinal {
        // commit writes synchronously, so the player id is stored before the tile tap loads the
        // list.
        a.getSharedPreferences("OneSignal", android.content.Context.MODE_PRIVATE).edit().putString("GT_PLAYER_ID", "player-1").commit()
        tapText(a, "Nabídky občanů")
        val list = waitFor<ListEditorFragmentFinal>(a)
        // Waiting for the FAB shows that the list's view is built and the create tap can follow.
        assertTrue(AppRunner.waitUntil { list.fab != null })
        return list
    }

    // The online editor: create (an invalid e-mail marked), edit, sold, delete from the detail
    @Test
    fun editorCreateEditSoldDelete() {
        val a = start()
        val list = openEditor(a)
        list.fab!!.performClick()
        AppRunner.idle(300)
        waitFor<EditorItemFragment>(a)
        type(a, "Název", "Doučování matematiky")
        // an invalid contact e-mail is marked on its field, a valid one is not
        val hint = a.getString(R.string.email_sender_kutils)
        type(a, hint, "ucitel@")
        // The TextInputLayout sits two parents above the edit text. Its error is non-null while
        // the address is invalid.
        assertNotNull((field(a, hint)!!.parent.parent as TextInputLayout).error)
        type(a, hint, "ucitel@example.cz")
        assertNull((field(a, hint)!!.parent.parent as TextInputLayout).error)
        tapText(a, a.getString(R.string.send_kutils))
        waitFor<ListEditorFragmentFinal>(a)
        // The last stored item is taken as the one just created.
        val created = server.editorItems.values.last()
        assertEquals("Doučování matematiky", created["title"])
        assertTrue(shows(a, "Doučování matematiky"))

        tapText(a, "Doučování matematiky")
        waitFor<DetailFragment>(a)
        menu(a, "Editovat")
        waitFor<EditorItemFragment>(a)
        type(a, "Název", "Doučování fyziky")
        tapText(a, a.getString(R.string.send_kutils))
        assertTrue(AppRunner.waitUntil { server.editorItems.values.last()["title"] == "Doučování fyziky" })
        // After an edit the app may land on the detail or on the list, so the loop backs out until
        // the list is on top.
        AppRunner.waitUntil { AppRunner.currentFragment(a) is ListEditorFragmentFinal || AppRunner.currentFragment(a) is DetailFragment }
        while (AppRunner.currentFragment(a) !is ListEditorFragmentFinal) { a.onBackPressed(); AppRunner.idle(300) }
        assertTrue(shows(a, "Doučování fyziky"))

        // sold: the switch of the edit form
        tapText(a, "Doučování fyziky")
        menu(a, "Editovat")
        val form = waitFor<EditorItemFragment>(a)
        // Laid out first so find sees the form. The first CompoundButton in the form is the sold
        // switch, and toggling it alone must update the server.
        AppRunner.layout(a.window.decorView)
        (AppRunner.find(form.requireView()) { it is CompoundButton } as CompoundButton).isChecked = true
        // The attribute type may come back as 12.0 or 12 depending on how the server's JSON
        // numbers are read, so both forms are accepted.
        assertTrue(AppRunner.waitUntil { (server.editorItems.values.last()["attributes"] as List<*>).any { (it as Map<*, *>)["attribute_type"] == 12.0 || it["attribute_type"] == 12 } })

        while (AppRunner.currentFragment(a) !is ListEditorFragmentFinal) { a.onBackPressed(); AppRunner.idle(300) }
        tapText(a, "Doučování fyziky")
        menu(a, "Smazat")
        // Confirms the delete dialog. The item must then leave both the server and the list.
        dialogButton(DialogInterface.BUTTON_POSITIVE)!!.performClick()
        assertTrue(AppRunner.waitUntil { server.editorItems.values.none { it["title"] == "Doučování fyziky" } })
        waitFor<ListEditorFragmentFinal>(a)
        assertTrue(AppRunner.waitUntil { !AppRunner.texts(a).contains("Doučování fyziky") })
    }

    /** Picks a photo from the gallery for the form's empty photo slot, as the image chooser answers. */
    private fun pickPhoto(a: MainActivity, form: androidx.fragment.app.Fragment, name: String) {
        (view(a) { it is AppCompatImageButton && it.id == R.id.btn }!!).performClick()
        // The click on the image button with id btn opened a chooser dialog. Its entry 0 is
        // clicked next, and the picked file is then delivered by hand.
        AppRunner.idle(300)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.performItemClick(null, 0, 0)
        AppRunner.idle(300)
        val png = File(a.cacheDir, name)
        // Writes a real 8×8 PNG so the form gets a decodable image file.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Delivers the file with the request code the form uses for a device image.
        form.onActivityResult(Picker.PICK_IMAGE_DEVICE, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        AppRunner.idle(300)
    }

    /** Puts an item of the "bazar" marketplace on the server. */
    private fun mpItem(id: Long, title: String, vararg categories: String) {
        // Categories go to the server as a list of slugs.
        server.mpItems[id] = mutableMapOf("id" to id, "parent" to mapOf("slug" to "bazar"), "title" to title, "categories" to categories.toList())
    }

    // The marketplace list and a new item with every field (an invalid e-mail holds the send back)
    @Test
    fun marketplaceListAndCreateWithEveryField() {
        mpItem(950, "Stará lampa", "nabytek", "elektro")
        // Granted up front so the photo and location steps do not stop at a permission dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val a = start()
        tapText(a, "Bazar")
        waitFor<MPListFragment>(a)
        assertTrue(shows(a, "Stará lampa"))
        menu(a, a.getString(R.string.mp_new))
        val form = waitFor<MpItemCreateFragment>(a)
        type(a, "Název", "Dětské kolo")
        type(a, "Popis", "Kolo pro děti 6-8 let")
        // categories through the picker: the ones the section's items use
        field(a, "Kategorie")!!.performClick()
        AppRunner.idle(300)
        val picker = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Clicking item 0 and confirming puts elektro into the field, as the assertion below
        // checks.
        picker.listView.performItemClick(null, 0, 0)
        dialogButton(DialogInterface.BUTTON_POSITIVE)!!.performClick()
        AppRunner.idle(300)
        assertEquals("elektro", field(a, "Kategorie")!!.text.toString())
        type(a, "Cena v Kč", "1500")
        // the place from the location picker
        field(a, a.getString(R.string.where_kutils))!!.performClick()
        AppRunner.idle(800)
        val place = form.childFragmentManager.fragments.filterIsInstance<LocationPickerFragment>().first()
        val t = SystemClock.uptimeMillis()
        val mapView = AppRunner.find(place.requireView()) { it is MapView }!!
        // The tap goes straight to the picker's own MapView rather than through the decor view.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120f, 240f, 0))
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 120f, 240f, 0))
        val spot = place.picked!!
        place.requireView().findViewById<View>(R.id.locationPickerConfirmButton).performClick()
        AppRunner.idle(300)
        // the form asks the address service for the place's address; with none known it shows the coordinates
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains started services until the address lookup appears, then runs it synchronously as
        // an IntentService built by Robolectric.
        val lookup = generateSequence { app.nextStartedService }.first { it.component?.className == FetchAddressIntentService::class.java.name }
        Robolectric.buildIntentService(FetchAddressIntentService::class.java, lookup).create().handleIntent()
        AppRunner.idle(300)
        // With no address known, the field holds latitude, " , " and longitude. The same string is
        // stored as the location's place.
        val where = "${spot.latitude} , ${spot.longitude}"
        assertEquals(where, field(a, a.getString(R.string.where_kutils))!!.text.toString())
        // a photo from the gallery
        pickPhoto(a, form, "kolo.png")
        assertEquals(1, form.imagePickerPaths.size)
        // a GPX file, as the file chooser answers
        val gpx = File(a.cacheDir, "trasa.gpx").apply { writeText("<gpx/>") }
        tapText(a, "Přidejte přílohu GPX")
        form.onActivityResult(MpItemCreateFragment.RC_FILE, Activity.RESULT_OK, Intent().setData(Uri.fromFile(gpx)))
        AppRunner.idle(300)
        type(a, "Jméno zadavatele", "Petr Novák")
        type(a, "Telefonní číslo", "+420777123456")
        // an invalid contact e-mail holds the send button back
        type(a, a.getString(R.string.email_sender_kutils), "petr@")
        // The FAB is the send button, and its enabled state follows the contact e-mail's validity.
        assertFalse(form.fab!!.isEnabled)
        type(a, a.getString(R.string.email_sender_kutils), "petr@example.cz")
        assertTrue(form.fab!!.isEnabled)
        form.fab!!.performClick()
        waitFor<MPListFragment>(a)
        assertTrue(shows(a, "Dětské kolo"))
        val created = server.mpItems.values.first { it["title"] == "Dětské kolo" }
        assertEquals(listOf("elektro"), created["categories"])
        // The price typed as 1500 is stored as the Double 1500.0.
        assertEquals(1500.0, created["price"])
        assertEquals(listOf(spot.latitude, where), (created["location"] as Map<*, *>).let { listOf(it["latitude"], it["place"]) })
        // The e-mail is the first entry in the first contact's emails list.
        assertEquals("petr@example.cz", ((created["contacts"] as List<*>)[0] as Map<*, *>)["emails"].let { (it as List<*>)[0] })
        assertEquals(1, (created["images"] as List<*>).size)
        assertEquals(listOf("trasa.gpx"), (created["attachments"] as List<*>).map { (it as Map<*, *>)["name"] })
    }

    // Edit an item from the list (the list shows the new title), then rate it
    @Test
    fun marketplaceEditShowsTheNewTitleThenRate() {
        // The photo URL points at the test server, so the edit form can load the existing image.
        val photo = mapOf("id" to 5, "url" to "${server.baseUrl}/files/stul.jpg", "name" to "stul.jpg")
        server.mpItems[960L] = mutableMapOf("id" to 960L, "parent" to mapOf("slug" to "bazar"), "title" to "Psací stůl",
            "images" to listOf(photo), "contacts" to listOf(mapOf("name" to "Jan", "emails" to listOf("jan@example.cz"))))
        val a = start()
        tapText(a, "Bazar")
        waitFor<MPListFragment>(a)
        assertTrue(shows(a, "Psací stůl"))
        tapText(a, "Psací stůl")
        // Tapping a marketplace item opens a dialog: the neutral button leads to the edit form,
        // and later the positive one to rating.
        dialogButton(DialogInterface.BUTTON_NEUTRAL)!!.performClick()
        val edit = waitFor<MpItemCreateFragment>(a)
        type(a, "Název", "Psací stůl, buk")
        edit.fab!!.performClick()
        waitFor<MPListFragment>(a)
        assertTrue(shows(a, "Psací stůl, buk"))
        val edited = server.mpItems[960L]!!
        assertEquals("bazar", (edited["parent"] as Map<*, *>)["slug"])
        // The photo's URL must survive an edit that changed only the title.
        assertEquals("the photo is kept", listOf(photo["url"]), (edited["images"] as List<*>).map { (it as Map<*, *>)["url"] })

        // rating: stars and a comment
        tapText(a, "Psací stůl, buk")
        dialogButton(DialogInterface.BUTTON_POSITIVE)!!.performClick()
        AppRunner.idle(300)
        val rating = a.supportFragmentManager.findFragmentByTag("mp_rating_dialog") as MpRatingDialogFragment
        // The rating dialog is reached through the fragment's tag. Its RatingBar and EditText are
        // then filled from the dialog's window.
        val dialog = rating.dialog as androidx.appcompat.app.AlertDialog
        (AppRunner.find(dialog.window!!.decorView) { it is RatingBar } as RatingBar).rating = 4f
        AppRunner.find(dialog.window!!.decorView) { it is android.widget.EditText }.let { (it as android.widget.EditText).setText("Pěkný stůl") }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppRunner.waitUntil { server.ratings["mp-960"]?.isNotEmpty() == true })
        // Ratings are stored under "mp-" plus the item id. The stars, set as 4f, come back as the
        // integer 4.
        assertEquals(listOf(4, "Pěkný stůl"), server.ratings["mp-960"]!![0].let { listOf(it["rating"], it["comment"]) })
    }

    // the marketplace form's send conditions: the title, the contact name and a valid contact e-mail
    @Test
    fun marketplaceFormSendsOnlyWithTheRequiredFields() {
        val a = start()
        // Opens the form directly with an empty filter config, so no list or server item is
        // involved.
        a.navigator.navigate(MpItemCreateFragment.newInstance(mpFilterConf(emptyList()), "bazar", "Bazar", mpBasicConf()))
        val form = waitFor<MpItemCreateFragment>(a)
        val email = a.getString(R.string.email_sender_kutils)
        // Typing accumulates across calls, so each step changes one field on top of everything
        // typed before.
        fun ready(vararg fields: Pair<String, String>): Boolean {
            fields.forEach { (hint, text) -> type(a, hint, text) }
            return form.fab!!.isEnabled
        }
        // Trace: a name and e-mail without a title fail, adding the title passes, clearing the
        // name fails, restoring it with eva@example fails, clearing the e-mail fails, and a valid
        // e-mail passes again.
        assertFalse("no title", ready("Jméno zadavatele" to "Eva", email to "eva@example.cz"))
        assertTrue(ready("Název" to "Židle"))
        assertFalse("no contact name", ready("Jméno zadavatele" to ""))
        assertFalse("an invalid e-mail", ready("Jméno zadavatele" to "Eva", email to "eva@example"))
        assertFalse("no e-mail", ready(email to ""))
        assertTrue(ready(email to "eva@example.cz"))
    }

    /** Server files of an item, as its photos or attachments. */
    private fun files(vararg names: String) = names.map { AttachmentBase64(null, it, null, "${server.baseUrl}/files/$it") }

    /** The edit form of this device's item, which is put on the server first. */
    private fun editForm(a: MainActivity, item: EditorItem): EditorItemFragment {
        // The item must carry an id. It keys the server record, whose creator equals the player id
        // written next, which makes this device the owner.
        val id = item.id!!.toLong()
        server.editorItems[id] = mutableMapOf("id" to id, "slug" to "nabidky", "creator" to "player-1", "title" to item.title)
        a.getSharedPreferences("OneSignal", android.content.Context.MODE_PRIVATE).edit().putString("GT_PLAYER_ID", "player-1").commit()
        a.navigator.navigate(EditorItemFragment.newInstance(item, null))
        return waitFor(a)
    }

    // the editor's photo slots: a picked photo comes after the remote ones, a deleted remote photo is not sent
    @Test
    fun editorPhotoSlotsCountTheRemotePhotos() {
        // Only the image permission is granted, since this test picks photos but uses no location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val a = start()
        val remote = files("stara1.jpg", "stara2.jpg")
        val form = editForm(a, EditorItem(ItemType.NABIDKA, "Skříň", "Dubová", id = 7001, photos = remote))
        pickPhoto(a, form, "nova1.png")
        pickPhoto(a, form, "nova2.png")
        // imagePickerPaths holds only the picked photos. The two remote photos occupy the first
        // slots of the form.
        assertEquals(2, form.imagePickerPaths.size)
        val kept = form.imagePickerPaths[1]
        // delete the first remote photo, then the first picked one (the third slot)
        fun delete(slot: Int) {
            AppRunner.layout(a.window.decorView)
            val buttons = ArrayList<View>()
            // Collects the visible delete icons in tree order, freshly on each call, so positions
            // shift after every deletion.
            AppRunner.find(a.window.decorView) { if (it.id == R.id.deleteImageView && it.isShown) buttons.add(it); false }
            buttons[slot].performClick()
            AppRunner.idle(300)
        }
        // delete(0) removes stara1, leaving stara2, nova1 and nova2. delete(1) then hits nova1, so
        // nova2 survives as kept.
        delete(0)
        delete(1)
        assertEquals(listOf(kept), form.imagePickerPaths)
        tapText(a, a.getString(R.string.send_kutils))
        assertTrue(AppRunner.waitUntil { (server.editorItems[7001L]!!["attributes"] as? List<*>)?.isNotEmpty() == true })
        // Each attribute carries a file map whose url is read. The kept remote photo keeps its
        // server path, and the picked one is stored under its own file name.
        val photos = (server.editorItems[7001L]!!["attributes"] as List<*>).map { ((it as Map<*, *>)["file"] as Map<*, *>)["url"] as String }
        assertEquals(2, photos.size)
        assertTrue("the kept remote photo", photos[0].endsWith("/files/stara2.jpg"))
        assertTrue("the picked photo, stored anew", photos[1].endsWith(File(kept).name))
    }

    // the editor's file slots count the remote attachments too: a picked file replaces the tapped one
    @Test
    fun editorFileSlotsCountTheRemoteAttachments() {
        val a = start()
        val remote = files("rad1.pdf", "rad2.pdf")
        val form = editForm(a, EditorItem(ItemType.NABIDKA, "Stůl", "Jedlový", id = 7002, attachments = remote))
        fun pick(slot: String, name: String): Uri {
            tapText(a, slot)
            val uri = Uri.fromFile(File(a.cacheDir, name).apply { writeText("%PDF-1.4") })
            // RC_FILE answers the file chooser. Which slot the file fills depends on the text
            // tapped just before.
            form.onActivityResult(EditorItemFragment.RC_FILE, Activity.RESULT_OK, Intent().setData(uri))
            AppRunner.idle(300)
            return uri
        }
        pick("Přidejte přílohu", "a.pdf")
        // Tapping the a.pdf slot and picking b replaces a, so only b remains among the picked
        // files.
        val b = pick("a.pdf", "b.pdf")
        assertEquals(listOf(b), form.filesPickerPaths)
        val c = pick("rad1.pdf", "c.pdf")
        assertEquals(listOf(b, c), form.filesPickerPaths)
        // Picking c over the remote rad1.pdf adds c and records rad1's URL for removal, while rad2
        // is left alone.
        assertEquals(setOf(remote[0].url), form.removedPdfUrls)
        // a sold status the server refuses (the item is gone) is not shown as done
        server.editorItems.remove(7002L)
        // The server record is gone by now, so toggling the sold switch below gets a refusal.
        AppRunner.layout(a.window.decorView)
        (AppRunner.find(form.requireView()) { it is CompoundButton } as CompoundButton).isChecked = true
        AppRunner.idle(1000)
        // On the refused change the form stays on top, and the success toast must not be the
        // latest one.
        assertTrue(AppRunner.currentFragment(a) === form)
        assertFalse(ShadowToast.getTextOfLatestToast() == "Stav byl úspěšně změněn")
    }

    // EditorItem to the request and back
    @Test
    fun editorItemConversionBothWays() {
        val item = EditorItem(
            ItemType.NABIDKA, "Kolo", "Popis", 49.69f, 14.01f, "Příbram", "sport", "a@b.cz", "+420777000111",
            photos = listOf(AttachmentBase64(null, null, "QUJD", null)),
            attachments = listOf(AttachmentBase64(null, "navod.pdf", "UERG", null)),
            paymentInfo = PaymentInfo("123/0100", 250f), sellStatus = SellStatus.SOLD,
        )
        // oneSignalID comes from the argument. The unnamed photo gets the generated name "Obrázek
        // č.1", while the attachment keeps its own name.
        val req = item.toEditorItemRequestContainer("user-1").item
        assertEquals("user-1", req.oneSignalID)
        assertEquals("Obrázek č.1", req.attributes!!.first().file!!.name)
        assertEquals("navod.pdf", req.attributes!![1].file!!.name)
        val back = EditorItem.fromEditorItemWithAttributesRes(req)
        assertEquals(ItemType.NABIDKA, back.type)
        // Title, category, e-mail and phone must survive the round trip unchanged.
        assertEquals(listOf("Kolo", "sport", "a@b.cz", "+420777000111"), listOf(back.title, back.category, back.email, back.phone))
        assertEquals(PaymentInfo("123/0100", 250f), back.paymentInfo)
        assertEquals(SellStatus.SOLD, back.sellStatus)
        assertEquals(1, back.photos.size)
        assertEquals(1, back.attachments.size)
        // blank values are left out and come back as null
        val blank = EditorItem.fromEditorItemWithAttributesRes(item.copy(email = " ", phone = "").toEditorItemRequestContainer("u").item)
        assertNull(blank.email)
        assertNull(blank.phone)
    }
}

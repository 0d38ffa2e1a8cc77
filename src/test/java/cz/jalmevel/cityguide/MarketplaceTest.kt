package cz.jalmevel.cityguide

import android.content.DialogInterface
import android.widget.RatingBar
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.EditorItemFragment
import cz.jalmevel.cityguide.fragment.ListEditorFragmentFinal
import cz.jalmevel.cityguide.fragment.MPListFragment
import cz.jalmevel.cityguide.fragment.MpItemCreateFragment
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

@RunWith(AppTestRunner::class)
class MarketplaceTest {

    private val server get() = AppTestRunner.server

    /** The editor list from its dashboard tile; the device has its OneSignal player id (the owner of its items). */
    private fun openEditor(a: MainActivity): ListEditorFragmentFinal {
        a.getSharedPreferences("OneSignal", android.content.Context.MODE_PRIVATE).edit().putString("GT_PLAYER_ID", "player-1").commit()
        tapText(a, "Nabídky občanů")
        val list = waitFor<ListEditorFragmentFinal>(a)
        assertTrue(AppRunner.waitUntil { list.fab != null })
        return list
    }

    // job 20: the online editor: create (an invalid e-mail marked), edit, sold, delete from the detail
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
        assertNotNull((field(a, hint)!!.parent.parent as TextInputLayout).error)
        type(a, hint, "ucitel@example.cz")
        assertNull((field(a, hint)!!.parent.parent as TextInputLayout).error)
        tapText(a, a.getString(R.string.send_kutils))
        waitFor<ListEditorFragmentFinal>(a)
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
        AppRunner.waitUntil { AppRunner.currentFragment(a) is ListEditorFragmentFinal || AppRunner.currentFragment(a) is DetailFragment }
        while (AppRunner.currentFragment(a) !is ListEditorFragmentFinal) { a.onBackPressed(); AppRunner.idle(300) }
        assertTrue(shows(a, "Doučování fyziky"))

        // sold: the switch of the edit form
        tapText(a, "Doučování fyziky")
        menu(a, "Editovat")
        val form = waitFor<EditorItemFragment>(a)
        AppRunner.layout(a.window.decorView)
        (AppRunner.find(form.requireView()) { it is CompoundButton } as CompoundButton).isChecked = true
        assertTrue(AppRunner.waitUntil { (server.editorItems.values.last()["attributes"] as List<*>).any { (it as Map<*, *>)["attribute_type"] == 12.0 || it["attribute_type"] == 12 } })

        while (AppRunner.currentFragment(a) !is ListEditorFragmentFinal) { a.onBackPressed(); AppRunner.idle(300) }
        tapText(a, "Doučování fyziky")
        menu(a, "Smazat")
        dialogButton(DialogInterface.BUTTON_POSITIVE)!!.performClick()
        assertTrue(AppRunner.waitUntil { server.editorItems.values.none { it["title"] == "Doučování fyziky" } })
        waitFor<ListEditorFragmentFinal>(a)
        assertTrue(AppRunner.waitUntil { !AppRunner.texts(a).contains("Doučování fyziky") })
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
        val req = item.toEditorItemRequestContainer("user-1").item
        assertEquals("user-1", req.oneSignalID)
        assertEquals("Obrázek č.1", req.attributes!!.first().file!!.name)
        assertEquals("navod.pdf", req.attributes!![1].file!!.name)
        val back = EditorItem.fromEditorItemWithAttributesRes(req)
        assertEquals(ItemType.NABIDKA, back.type)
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

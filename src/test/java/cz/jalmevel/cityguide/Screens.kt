package cz.jalmevel.cityguide

import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog

// What a user does on the form screens (tickets, surveys, marketplace, editor): start, tap, type, menu, dialogs.

/** Starts the app past the tutorial, lets the import finish and opens the cityguide:// [url]. */
fun start(url: String? = null): MainActivity {
    CityguidePrefs.setTutorialShown()
    val activity = AppRunner.launch().get()
    assertTrue("dashboard", AppRunner.waitUntil { AppRunner.currentFragment(activity) != null })
    url?.let { activity.navigator.navigate(it) }
    AppRunner.idle(300)
    return activity
}

/** Starts the app past the tutorial and waits for the dashboard. */
fun startAtDashboard(): MainActivity {
    CityguidePrefs.setTutorialShown()
    val a = AppRunner.launch().get()
    assertTrue("dashboard", AppRunner.waitUntil { AppRunner.texts(a).contains("Kam vyrazit") })
    return a
}

/** Opens the section [guid] as the app does from its menu and returns the screen it shows. */
fun open(a: MainActivity, guid: Long): Fragment {
    var brief: SectionBrief? = null
    App.database.sectionDao().loadBriefByGuid(guid).observeForever { brief = it }
    AppRunner.waitUntil { brief != null }
    val before = AppRunner.currentFragment(a)
    a.navigator.navigate(brief, false)
    AppRunner.waitUntil { AppRunner.currentFragment(a) !== before }
    AppRunner.idle(1000)
    return AppRunner.currentFragment(a)!!
}

inline fun <reified T : Fragment> waitFor(activity: MainActivity): T {
    val ok = AppRunner.waitUntil { AppRunner.currentFragment(activity) is T }
    assertTrue("${T::class.java.simpleName}, shown: ${AppRunner.currentFragment(activity)} ${AppRunner.texts(activity).take(12)}", ok)
    return AppRunner.currentFragment(activity) as T
}

fun view(activity: MainActivity, root: View = activity.window.decorView, pred: (View) -> Boolean): View? {
    AppRunner.layout(activity.window.decorView)
    return AppRunner.find(root) { it.isShown && pred(it) }
}

/** The text of the QR code in an image of [width] × [height] ARGB [pixels]. */
fun qrText(width: Int, height: Int, pixels: IntArray): String =
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))).text

/** Waits until the text is on screen. */
fun shows(activity: MainActivity, text: String?) = AppRunner.waitUntil { AppRunner.texts(activity).contains(text) }

/** Taps the text: its row, button or choice. */
fun tapText(activity: MainActivity, text: String) {
    val v = view(activity) { it is TextView && it.text.toString() == text }
    assertNotNull("view $text", v)
    var target: View? = v
    while (target != null && !target.hasOnClickListeners() && target !is CompoundButton) target = target.parent as? View
    (target ?: v)!!.performClick()
    AppRunner.idle(300)
}

/** The text field with this hint. */
fun field(activity: MainActivity, hint: String): EditText? =
    view(activity) { it is EditText && (it.parent?.parent as? TextInputLayout)?.hint == hint } as? EditText

fun type(activity: MainActivity, hint: String, text: String) {
    val e = field(activity, hint)
    assertNotNull("field $hint", e)
    e!!.setText(text)
    AppRunner.idle(100)
}

/** Taps the item of the current screen's options menu with this title. */
fun menu(activity: MainActivity, title: String) {
    fun menu() = (AppRunner.currentFragment(activity) as? BaseDynamicWidgetFragmentV2)?.menu
    val found = AppRunner.waitUntil(3000) { menu()?.let { m -> (0 until m.size()).any { m.getItem(it).title.toString() == title } } == true }
    assertTrue("menu $title in ${AppRunner.currentFragment(activity)}: " + menu()?.let { m -> (0 until m.size()).map { m.getItem(it).title } }, found)
    val m = menu()!!
    m.performIdentifierAction((0 until m.size()).map { m.getItem(it) }.first { it.title.toString() == title }.itemId, 0)
    AppRunner.idle(300)
}

/** A button of the dialog shown last, null when none is showing. */
fun dialogButton(which: Int): Button? {
    val d = ShadowDialog.getLatestDialog() ?: return null
    if (!d.isShowing) return null
    return (d as? androidx.appcompat.app.AlertDialog)?.getButton(which) ?: (d as? android.app.AlertDialog)?.getButton(which)
}

/*
 * Drives the settings screen and the first-start tutorial through the UI helpers, then checks
 * where the choices were stored. Each test starts from cleared app preferences with dev mode off,
 * and @After puts back the settings categories, dev mode and the colour-switch flag, which some
 * tests change. settings() starts the app and opens SettingsFragment through its row. switch()
 * finds the toggle that belongs to a label, and topicSwitched() waits for its effect on the FCM
 * topics. RemoteConfig's static fields are set by reflection through rc().
 */
package cz.jalmevel.cityguide

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cz.jalmevel.cityguide.config.Cat
import cz.jalmevel.cityguide.config.Category
import cz.jalmevel.cityguide.config.LocalizedNotification
import cz.jalmevel.cityguide.config.Notifications
import cz.jalmevel.cityguide.config.PushCategoryGroup
import cz.jalmevel.cityguide.config.PushCategoryGroupNew
import cz.jalmevel.cityguide.config.RemoteConfig
import cz.jalmevel.cityguide.config.SettingsCategories
import cz.jalmevel.cityguide.fragment.DashboardEditFragment
import cz.jalmevel.cityguide.fragment.DashboardFragment
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.fragment.TicketProfiLoginFragment
import cz.jalmevel.cityguide.fragment.tutorial.TutorialFragment
import cz.jalmevel.cityguide.fragment.tutorial.TutorialTabFragment
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.NotificationPrefs
import cz.jalmevel.cityguide.utils.NotificationUtils
import cz.jalmevel.cityguide.utils.OneSignalHandler
import cz.jalmevel.cityguide.utils.sharedPrefsOf
import cz.jalmevel.et_kutils.DevPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.security.Permission

/** Settings and the tutorial. */
@RunWith(AppTestRunner::class)
class SettingsTest {

    private val categories = c.settingsCategories

    @Before
    fun freshInstall() {
        // commit() writes synchronously, so the cleared preferences are in place before the app is
        // launched.
        CityguidePrefs.getPrefs().edit().clear().commit()
        DevPrefs.devMode = false
    }

    @After
    fun restore() {
        c.settingsCategories = categories
        DevPrefs.devMode = false
        // colourModePageSavesAndRestarts turns this flag on; it is turned off after every test.
        rc("hacColorSwitch", false)
    }

    /**
     * Sets a static RemoteConfig field by name with a null receiver; a misspelt name throws
     * instead of being ignored.
     */
    private fun rc(name: String, value: Any?) =
        RemoteConfig::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    private fun settings(): MainActivity {
        val activity = start()
        assertTrue(shows(activity, "Nastavení"))
        tapText(activity, "Nastavení")
        // Fails with the shown fragment and texts in the message if settings does not open.
        waitFor<SettingsFragment>(activity)
        return activity
    }

    private fun texts(activity: MainActivity) = AppRunner.texts(activity)

    private fun switch(activity: MainActivity, title: String): CompoundButton {
        val v = view(activity) { it is TextView && it.text.toString() == title }
        assertNotNull("switch $title", v)
        // A label that is itself a switch or checkbox is returned as is.
        if (v is CompoundButton) return v
        var p = v!!.parent as View
        while (true) {
            // Each ancestor's subtree is searched in turn, so the result is the first toggle
            // inside the smallest enclosing view that holds one, the row of the label.
            AppRunner.find(p) { it is CompoundButton }?.let { return it as CompoundButton }
            p = p.parent as View
        }
    }

    /** Flips a topic switch (FCM topics): the change is subscribed or queued for FCM. */
    private fun topicSwitched(activity: MainActivity, title: String, topic: String) {
        val sw = switch(activity, title)
        // The expected state after the click is the opposite of the current one.
        val on = !sw.isChecked
        sw.performClick()
        assertTrue("$topic $on", AppRunner.waitUntil {
            val (sub, unsub) = NotificationPrefs.getUnsendTopics()
            val subscribed = CityguidePrefs.getPushNotifSubscribedTopic()?.contains(topic) == true
            // Either outcome passes: the subscribed-topic record already changed, or the change
            // waits in the unsent sets, since FCM may not have taken it yet.
            if (on) subscribed || sub.contains(topic) else !subscribed || unsub.contains(topic)
        })
    }

    /** Taps the item of the list dialog shown last. */
    private fun listItem(text: String) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val list = d.listView
        // Items are matched by their toString; a missing text throws from first().
        val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        // performItemClick with a null view calls the list's item click listener for that
        // position.
        list.performItemClick(null, pos, pos.toLong())
        AppRunner.idle(300)
    }

    // region user flows

    @Test
    fun rowsInConfigOrderNotificationsVersionAndUpdate() {
        val activity = settings()
        assertTrue(AppRunner.waitUntil { texts(activity).contains("Město") })
        val t = texts(activity)
        val order = listOf("Notifikace", "Aplikace", "Upravit úvodní obrazovku", "Aktualizovat data").map { t.indexOf(it) } +
            t.indexOfFirst { it.startsWith("Verze: ") } + t.indexOf("Vymazat databázi")
        // Each row must be found (index 0 or more) and the indexes must rise in the listed order.
        assertTrue("$t", order.none { it < 0 } && order == order.sorted())
        assertFalse("debug rows only in dev mode", t.contains("Ladění"))
        // a topic switch of a notification group is queued for FCM and subscribed
        tapText(activity, "Město")
        // Opening the group "Město" shows its switches; "Kultura a sport" maps to the FCM topic
        // "kultura".
        topicSwitched(activity, "Kultura a sport", "kultura")
        // update from the server (a detail screen left open by an earlier test may toast after it, so all shown toasts are read)
        tapText(activity, "Aktualizovat data")
        assertTrue(AppRunner.waitUntil { ShadowToast.showedToast("Data byla aktualizována") })
        // A finished update leaves a stored update time above zero.
        assertTrue(CityguidePrefs.getLastUpdateTime() > 0)
        tapText(activity, "Upravit úvodní obrazovku")
        waitFor<DashboardEditFragment>(activity)
    }

    @Test
    fun cleanDatabaseProfiLoginAndSettingsByUrl() {
        var activity = settings()
        assertTrue(shows(activity, "Vymazat databázi"))
        // the hidden row: five taps do nothing, the sixth opens the professional login
        repeat(5) { tapText(activity, "-") }
        assertTrue(AppRunner.currentFragment(activity) is SettingsFragment)
        tapText(activity, "-")
        waitFor<TicketProfiLoginFragment>(activity)
        activity.onBackPressed()
        waitFor<SettingsFragment>(activity)
        tapText(activity, "Vymazat databázi")
        assertTrue(AppRunner.waitUntil { ShadowToast.showedToast("Databáze byla vymazána") })
        // Starts non-null so the wait below passes only once the observer delivers null, after the
        // row is gone from the database.
        var section: SectionBrief? = SectionBrief()
        DB.sectionDao().loadBriefByGuid(1).observeForever { section = it }
        assertTrue(AppRunner.waitUntil { section == null })

        // opened by its URL alone (no section behind it)
        activity = start("cityguide://settings")
        waitFor<SettingsFragment>(activity)
        assertTrue(shows(activity, "Aktualizovat data"))
    }

    @Test
    fun debugRowsImportFromADebugXmlUrl() {
        // Dev mode adds the debug rows, among them "Ladění" and "Importovat XML".
        DevPrefs.devMode = true
        val activity = settings()
        assertTrue(shows(activity, "Ladění"))
        tapText(activity, "Importovat XML")
        listItem("Přidat nový zdroj…")
        val url = AppTestRunner.server.baseUrl + "/debug/database.xml"
        // The URL field is the EditText inside the dialog's window.
        val input = AppRunner.find((ShadowDialog.getLatestDialog()).window!!.decorView) { it is android.widget.EditText } as android.widget.EditText
        input.setText(url)
        dialogButton(DialogInterface.BUTTON_POSITIVE)!!.performClick()
        AppRunner.idle(300)
        // Confirming stores the new URL among testXmlUrls, so it shows up as an item the next time
        // the list opens.
        assertTrue(CityguidePrefs.testXmlUrls.contains(url))
        tapText(activity, "Importovat XML")
        listItem(url)
        assertTrue(AppRunner.waitUntil { ShadowToast.showedToast("Data byla aktualizována") })
        var section: SectionBrief? = null
        DB.sectionDao().loadBriefByGuid(1).observeForever { section = it }
        // Section 1 must carry the title given in the debug XML once the import has run.
        assertTrue(AppRunner.waitUntil { section?.title == "Aktuality" })
    }

    @Test
    fun tutorialPagesNotificationChoiceThenDashboard() {
        // No setTutorialShown here, and @Before cleared the preferences, so the start shows the
        // tutorial.
        val activity = AppRunner.launch().get()
        waitFor<TutorialTabFragment>(activity)
        val next = activity.findViewById<Button>(R.id.tutorialNextButton)
        // four image pages from the assets
        repeat(4) {
            AppRunner.idle(300)
            val page = (activity.findViewById<androidx.viewpager.widget.ViewPager>(R.id.tutorialPager))
            // Each page must show an image with a drawable loaded.
            val img = AppRunner.find(page) { it is ImageView && it.isShown && it.drawable != null }
            assertNotNull("image on page $it", img)
            assertEquals("Další", next.text)
            next.performClick()
        }
        // After the four image pages comes the page for choosing notifications.
        assertTrue(shows(activity, "Vyberte, o čem chcete být informování za pomoci notifikací"))
        next.performClick()
        assertTrue(AppRunner.waitUntil { texts(activity).contains("Město") })
        // On the notification page the button reads "Začít".
        assertEquals("Začít", next.text)
        tapText(activity, "Doprava")
        topicSwitched(activity, "Uzavírky", "uzavirky")
        // With the topic chosen, the next tap leaves the tutorial for the dashboard.
        next.performClick()
        waitFor<DashboardFragment>(activity)
    }

    /** Blocks System.exit, which the restart calls after starting the app again. */
    private class NoExit : SecurityManager() {
        /**
         * Allowing every permission check keeps installing this manager and all other operations
         * working.
         */
        override fun checkPermission(perm: Permission?) {}
        /**
         * Turns System.exit into an exception whose message carries the status.
         */
        override fun checkExit(status: Int) = throw SecurityException("exit $status")
    }

    @Test
    fun colourModePageSavesAndRestarts() {
        // With hacColorSwitch on, settings shows the "Změna barvy" row.
        rc("hacColorSwitch", true)
        val activity = settings()
        tapText(activity, "Změna barvy")
        waitFor<TutorialFragment>(activity)
        val save = { view(activity) { it is Button && it.text.toString() == "Uložit změny" } as Button }
        assertTrue(shows(activity, "Základní barevné zobrazení"))
        // Save stays disabled until a colour mode is picked.
        assertFalse(save().isEnabled)
        tapText(activity, "Černobílé zobrazení")
        assertTrue("save enabled after a choice", save().isEnabled)
        @Suppress("DEPRECATION") val old = System.getSecurityManager()
        @Suppress("DEPRECATION") System.setSecurityManager(NoExit())
        // The restart's System.exit surfaces as a SecurityException; exit stays null if no exit
        // was attempted.
        val exit = try {
            save().performClick(); null
        } catch (e: SecurityException) {
            e
        } finally {
            // The previous manager is restored even if the click throws something else.
            @Suppress("DEPRECATION") System.setSecurityManager(old)
        }
        // The restart must exit with status 0.
        assertEquals("exit 0", exit?.message)
        assertTrue(CityguidePrefs.useBWStyle)
        val restart = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The restart intent must clear the task, so the app starts again from a fresh stack.
        assertTrue((restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
    }

    // endregion

    // region rules

    /** Each category key gives its own rows; choices go where the code reads them. */
    @Test
    fun settingsRowsPerCategory() {
        // notif1 starts at 0, so "Výluky" at bit index 5 is off before its click.
        OneSignalHandler.subscribedValueSegments = mutableMapOf("notif1" to "0")
        // No key for the data update is listed, so "Aktualizovat data" must be absent;
        // "ticketingProfi" gives the hidden "-" row.
        c.settingsCategories = SettingsCategories(listOf(
            "notifikace" to mapOf("\$all" to "Všechny zprávy", "odpad" to "Svoz odpadu"),
            "notifikace_new" to Notifications(
                pushCategoryGroups = listOf(PushCategoryGroup("Kultura", listOf(Category("divadlo", "Divadlo")))),
                localizedNotification = LocalizedNotification("Oblasti", listOf(Cat("a1", "Centrum"), Cat("a2", "Zdaboř")))),
            "notifikace_new2" to Notifications(pushCategoryGroupsNew = listOf(
                PushCategoryGroupNew("Doprava MHD", listOf(Category(null, "Výluky", bitIndex = 5))))),
            "cleandb" to null,
            "ticketingProfi" to null))
        val activity = settings()
        assertTrue(shows(activity, "Svoz odpadu"))
        val t = texts(activity)
        assertTrue(t.toString(), t.containsAll(listOf("Všechny zprávy", "Kultura", "Divadlo", "Oblasti", "Centrum", "Vymazat databázi", "-")))
        assertFalse(t.contains("Aktualizovat data"))
        assertTrue(t.indexOf("Svoz odpadu") < t.indexOf("Divadlo") && t.indexOf("Divadlo") < t.indexOf("Vymazat databázi"))

        switch(activity, "Svoz odpadu").performClick()
        // A plain category switch stores "1" under its own key in the segment map.
        assertEquals("1", OneSignalHandler.subscribedValueSegments!!["odpad"])
        switch(activity, "Divadlo").performClick()
        assertEquals("1", OneSignalHandler.subscribedValueSegments!!["divadlo"])
        // the master switch is on by default and stored in the default preferences
        switch(activity, "Všechny zprávy").performClick()
        // getBoolean's default of true means this passes only if the opt-out key was actually
        // written as false.
        assertFalse(activity.sharedPrefsOf().getBoolean("cz.jalmevel.OPT_OUT_NOTIFICATIONS", true))

        // the localized notifications: areas picked in the dialog
        tapText(activity, NotificationUtils.getLocationButtonText())
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 0 is "Centrum", the first area; the positive button confirms the choice.
        d.listView.performItemClick(null, 0, 0)
        dialogButton(DialogInterface.BUTTON_POSITIVE)!!.performClick()
        AppRunner.idle(300)
        // The chosen area names are stored as a set and then shown on the screen.
        assertEquals(setOf("Centrum"), CityguidePrefs.getLocalizedNotif())
        assertTrue(shows(activity, "Centrum"))

        // the bit-packed group (notifikace_new2, shown open) writes its bit into the notif<N> tag
        switch(activity, "Výluky").performClick()
        // Index 5 = 4 × 1 + 1 is position 1 of notif1, so 0 becomes 2.
        assertEquals("2", OneSignalHandler.subscribedValueSegments!!["notif1"])
    }

    // endregion
}

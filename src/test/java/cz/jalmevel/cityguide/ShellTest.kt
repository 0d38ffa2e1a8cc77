/*
 * Robolectric tests of how MainActivity starts and routes: the first run against a later run, the
 * dashboard and its tiles, back handling, the tab bar, launch extras and VIEW links, navigator
 * urls and leave dialogs, and developer screens, followed by plain checks of the SchemeHandler
 * rules. State that outlives one test is reset in two ways. The @Before step clears the stored
 * preferences. The static remote flag, DevPrefs.devMode and the showBottomTabBar flag are switched
 * on inside try and switched back in finally. Most flows start through laterRun, which marks the
 * tutorial as shown so the launch lands on the dashboard. waitFor then asserts the screen by
 * fragment type.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.jalmevel.cityguide.config.RemoteConfig
import cz.jalmevel.cityguide.fragment.AboutFragment
import cz.jalmevel.cityguide.fragment.AdvancedMapFragment
import cz.jalmevel.cityguide.fragment.BlockCleaningFragment
import cz.jalmevel.cityguide.fragment.DashboardFragment
import cz.jalmevel.cityguide.fragment.DebugHtmlFragment
import cz.jalmevel.cityguide.fragment.DebugIconFragment
import cz.jalmevel.cityguide.fragment.DeeplinkDemoFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.EshopFragment
import cz.jalmevel.cityguide.fragment.EventFragment
import cz.jalmevel.cityguide.fragment.FeelingMapFragment
import cz.jalmevel.cityguide.fragment.LeaveAppDialogFragment
import cz.jalmevel.cityguide.fragment.LeaveExternalAppDialogFragment
import cz.jalmevel.cityguide.fragment.ListEditorFragmentFinal
import cz.jalmevel.cityguide.fragment.ListFragmentFinal
import cz.jalmevel.cityguide.fragment.LoggerFragment
import cz.jalmevel.cityguide.fragment.MPItemsMapFragment
import cz.jalmevel.cityguide.fragment.MPListFragment
import cz.jalmevel.cityguide.fragment.NewEventsFragment
import cz.jalmevel.cityguide.fragment.NoticeboardFragment
import cz.jalmevel.cityguide.fragment.ProfileFragment
import cz.jalmevel.cityguide.fragment.ProfileFragmentEmailNotVerified
import cz.jalmevel.cityguide.fragment.PureBlockFragment
import cz.jalmevel.cityguide.fragment.RC_SIGN_IN
import cz.jalmevel.cityguide.fragment.SMSRegistrationFragment
import cz.jalmevel.cityguide.fragment.SearchListFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.fragment.Survey2Fragment
import cz.jalmevel.cityguide.fragment.Survey2ListFragment
import cz.jalmevel.cityguide.fragment.TicketListFragment
import cz.jalmevel.cityguide.fragment.Video2Fragment
import cz.jalmevel.cityguide.fragment.tutorial.TutorialTabFragment
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.CityguidePrefsCache
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.fragments.DevDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Start, dashboard, shell, intents, section urls, developer tools. */
@RunWith(AppTestRunner::class)
class ShellTest {

    /**
     * CityguidePrefs keeps its SharedPreferences object for the life of the class, which here
     * outlives one test's app: each test starts as a fresh install.
     */
    @Before
    fun freshInstall() {
        // commit() writes synchronously, unlike apply(), so the cleared values are on disk before
        // the test launches the activity. The next line also empties the private sectionRead map
        // of CityguidePrefsCache through reflection, because that map would otherwise carry the
        // opened state of sections into the next test, and the bubble check in the dashboard test
        // needs sections that were never opened.
        CityguidePrefs.getPrefs().edit().clear().commit()
        (CityguidePrefsCache::class.java.getDeclaredField("sectionRead").apply { isAccessible = true }.get(CityguidePrefsCache) as MutableMap<*, *>).clear()
    }

    /**
     * An explicit intent for MainActivity with no action or extras, so each test adds only the
     * extras or VIEW data it routes on.
     */
    private fun intent() = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)

    /** A later run: the tutorial was shown before, so the start ends on the dashboard. */
    private fun startOnDashboard(): MainActivity {
        // laterRun sets the tutorial flag before launching, so the start skips the tutorial.
        val activity = laterRun()
        waitFor<DashboardFragment>(activity)
        // Waiting for a section title means the imported sections are on screen before a test
        // clicks a tile.
        assertTrue(AppRunner.waitUntil { AppRunner.texts(activity).contains("Aktuality") })
        return activity
    }

    /** A later run (the tutorial was shown before), started with [intent]. */
    private fun laterRun(intent: Intent? = null): MainActivity {
        // This must come before launch because the start reads it. In the first-run test, a launch
        // without it shows TutorialTabFragment and sets the flag itself.
        CityguidePrefs.setTutorialShown()
        // Within one test later launches can call AppRunner.launch directly, because the flag set
        // here stays in the preferences until the next @Before.
        return AppRunner.launch(intent).get()
    }

    private fun screen(activity: MainActivity) = AppRunner.currentFragment(activity)

    /**
     * T is reified so the `is T` check works at run time. The assertion message names both the
     * expected class and the class actually shown. After the wait the screen is read again and
     * cast, so callers get the live fragment instance.
     */
    private inline fun <reified T : Fragment> waitFor(activity: MainActivity): T {
        assertTrue("expected ${T::class.simpleName}, got ${screen(activity)?.javaClass?.simpleName}",
            AppRunner.waitUntil { screen(activity) is T })
        return screen(activity) as T
    }

    /**
     * Layout runs first so isShown and the view tree match the current screen. Among visible
     * TextViews only the first one whose text equals the given text exactly is used. The loop
     * climbs the parents to the first view with a click listener, because a tile's label need not
     * be clickable itself. The 300 ms idle lets the click's fragment transaction run before the
     * caller checks the screen.
     */
    private fun clickText(activity: MainActivity, text: String) {
        AppRunner.layout(activity.window.decorView)
        val v = AppRunner.find(activity.window.decorView) { it is TextView && it.text.toString() == text && it.isShown }
        assertNotNull("no view with text $text", v)
        var target: View? = v
        while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
        assertNotNull("nothing clickable around $text", target)
        target!!.performClick()
        AppRunner.idle(300)
    }

    /** The remote flag (has_leave_app_dialog); its setter is private to RemoteConfig. */
    private fun leaveDialog(on: Boolean) {
        // getDeclaredField plus setBoolean(null, …) writes a static field, so the value persists
        // across tests until it is set back.
        RemoteConfig::class.java.getDeclaredField("hasLeaveAppDialog").apply { isAccessible = true }.setBoolean(null, on)
    }

    /**
     * The safe cast gives null when nothing has that tag or the fragment under it is not a dialog.
     */
    private fun dialog(activity: MainActivity, tag: String): DialogFragment? =
        activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment

    // region user flows

    @Test
    fun firstRunRegistersTokenImportsAndShowsTutorial() {
        // No tutorial flag is set, so after @Before this launch is a first run.
        val activity = AppRunner.launch().get()
        waitFor<TutorialTabFragment>(activity)
        assertTrue(CityguidePrefs.getTutorialShown())
        // the push token reached the server and its device id was stored
        assertTrue(AppRunner.waitUntil { CityguidePrefs.getEIdToken() != null })
        assertTrue(AppTestRunner.server.devices.isNotEmpty())
        // the content database was imported
        var section: SectionBrief? = null
        // observeForever is used because a test has no lifecycle owner. The observer keeps the
        // latest value of section guid 1 so the wait below can see the import finish.
        DB.sectionDao().loadBriefByGuid(1).observeForever { section = it }
        assertTrue(AppRunner.waitUntil { section?.title == "Aktuality" })
    }

    @Test
    fun dashboardShowsImportedSectionsAndATileOpensItsSection() {
        val activity = startOnDashboard()
        val texts = AppRunner.texts(activity)
        assertTrue(texts.containsAll(listOf("Aktuality", "Kam vyrazit", "Mapa", "Nastavení")))
        // The dashboard lists only some sections, so a title from a non-dashboard section must be
        // absent.
        assertFalse("not a dashboard section", texts.contains("Nástěnka"))
        // a tile shows its section's own icon
        AppRunner.layout(activity.window.decorView)
        // Only the first view with this id is checked. sameAs compares pixels, so the test passes
        // only if that tile's bitmap equals the default asset icon.
        val icon = (AppRunner.find(activity.window.decorView) { it.id == R.id.iconAppCompactImageView } as ImageView).drawable as BitmapDrawable
        assertTrue(icon.bitmap.sameAs((Icon("assets://default").drawable as BitmapDrawable).bitmap))
        // the unread bubble of a never opened section counts its released items
        fun bubble() = AppRunner.find(activity.window.decorView) { it.id == R.id.bubbleTextView && it.isShown } as? TextView
        // Layout is redone on each poll so isShown reflects the latest state. A missing bubble or
        // non-numeric text counts as 0, so the condition holds only once a positive count shows.
        assertTrue(AppRunner.waitUntil { AppRunner.layout(activity.window.decorView); (bubble()?.text?.toString()?.toIntOrNull() ?: 0) > 0 })
        clickText(activity, "Aktuality")
        val list = waitFor<ListFragmentFinal>(activity)
        // The list gets its section as a Serializable argument under BUNDLE_KEY_SECTION; guid 1 is
        // the section checked in the first-run test.
        assertEquals(1L, (list.arguments?.getSerializable("BUNDLE_KEY_SECTION") as SectionBrief).guid)
        assertTrue(AppRunner.waitUntil { AppRunner.texts(activity).contains("Den otevřených dveří na radnici") })
        // once opened, the bubble is gone
        activity.onBackPressed()
        waitFor<DashboardFragment>(activity)
        // Opening the section marks it read, so on return the bubble is hidden and find returns
        // null.
        assertTrue(AppRunner.waitUntil { AppRunner.layout(activity.window.decorView); bubble() == null })
    }

    @Test
    fun toolbarBackAndPressAgainToLeave() {
        val activity = startOnDashboard()
        // The dashboard title is the app name, while the list opened below takes its section
        // title.
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar?.title)
        // the Pribram flavour has no tab bar
        activity.handleBottomNavigation(true)
        // Checked as not VISIBLE, so either GONE or INVISIBLE passes.
        assertTrue(activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).visibility != View.VISIBLE)
        clickText(activity, "Aktuality")
        waitFor<ListFragmentFinal>(activity)
        assertEquals("Aktuality", activity.supportActionBar?.title)
        activity.onBackPressed()
        waitFor<DashboardFragment>(activity)
        // The first back press on the dashboard only shows a toast. The idle lets it post, and the
        // activity keeps running until a second press finishes it.
        activity.onBackPressed()
        AppRunner.idle(200)
        assertEquals(activity.getString(R.string.press_again_to_leave), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tabBarShowsTabbarSectionsAndSwitchesTabs() {
        // This flag outlives the test, so the finally block sets it back.
        c.showBottomTabBar = true
        try {
            val activity = laterRun()
            val bar = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
            // Both a screen and the four tab items are required, because the menu is filled after
            // start.
            assertTrue(AppRunner.waitUntil { screen(activity) != null && bar.menu.size() == 4 })
            AppRunner.idle(500)
            assertEquals(View.VISIBLE, bar.visibility)
            assertEquals(listOf("Aktuality", "Kam vyrazit", "Závady", "Nastavení"),
                (0 until bar.menu.size()).map { bar.menu.getItem(it).title.toString() })
            // Id 4 selects the Settings tab here, as the waitFor below requires.
            bar.selectedItemId = 4
            waitFor<SettingsFragment>(activity)
            // A tab switch replaces the screen without adding a back-stack entry.
            assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        } finally {
            c.showBottomTabBar = false
        }
    }

    @Test
    fun extrasOpenTheirTargets() {
        // a guid of a section opens the section
        var activity = laterRun(intent().putExtra(DEEPLINK_ITEM_GUID, 2L))
        // Guid 2 belongs to a section, so the extra opens that section's list.
        assertEquals(2L, (waitFor<ListFragmentFinal>(activity).arguments?.getSerializable("BUNDLE_KEY_SECTION") as SectionBrief).guid)
        // a guid of an item opens its detail
        activity = AppRunner.launch(intent().putExtra(DEEPLINK_ITEM_GUID, 101L)).get()
        waitFor<DetailFragment>(activity)
        assertTrue(AppRunner.waitUntil { AppRunner.texts(activity).contains("Den otevřených dveří na radnici") })
    }

    @Test
    fun notificationTextShowsAsDetail() {
        // With only a title and body and no guid, the notification text is shown as a detail.
        val activity = laterRun(intent().putExtra(DEEPLINK_ITEM_TITLE, "Uzavírka mostu").putExtra(DEEPLINK_ITEM_BODY, "Most je zavřen do pátku."))
        waitFor<DetailFragment>(activity)
        assertTrue(AppRunner.waitUntil { AppRunner.texts(activity).containsAll(listOf("Uzavírka mostu", "Most je zavřen do pátku.")) })
        activity.onBackPressed()
        // Back from the detail returns to the dashboard, so the detail sits on top of it.
        waitFor<DashboardFragment>(activity)
    }

    @Test
    fun viewLinksPageLinkAndSignInLink() {
        // a VIEW link with the item's guid
        var activity = laterRun(intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://pribram.page.link/x?link=https%3A%2F%2Fwww.pribram.example%2F%3Fguid%3D101")))
        waitFor<DetailFragment>(activity)
        // a VIEW link of an item's url
        activity = AppRunner.launch(intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://www.pribram.example/svata-hora"))).get()
        waitFor<DetailFragment>(activity)
        assertTrue(AppRunner.waitUntil { AppRunner.texts(activity).contains("Bazilika Svatá Hora") })
        // the parking card link (page.link with handleid) stores the handle and opens the profile
        activity = AppRunner.launch(intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://pribram.page.link/card?handleid=H42"))).get()
        waitFor<ProfileFragmentEmailNotVerified>(activity)
        assertEquals("H42", CityguidePrefs.getMplaHandleId())
        // an e-mail sign-in link starts the sign-in with that link
        val link = "https://pribram.page.link/?link=https%3A%2F%2Fpribram.example%2FfinishSignUp%3FapiKey%3Dk%26oobCode%3Dabc%26mode%3DsignIn"
        activity = AppRunner.launch(intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))).get()
        // The Robolectric shadow records the activity started for result; its request code must be
        // RC_SIGN_IN.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(started)
        assertEquals(RC_SIGN_IN, started.requestCode)
    }

    @Test
    fun sectionUrlsOpenTheirScreensAndLeaveDialogs() {
        val activity = startOnDashboard()
        // The navigator takes raw url strings: about, link?guid=1 for a section, link?guid=102 for
        // an item.
        activity.navigator.navigate("cityguide://about")
        waitFor<AboutFragment>(activity)
        activity.navigator.navigate("cityguide://link?guid=1")
        waitFor<ListFragmentFinal>(activity)
        activity.navigator.navigate("cityguide://link?guid=102")
        waitFor<DetailFragment>(activity)
        leaveDialog(true)
        try {
            // With the remote flag on, a section whose url is https opens the leave dialog instead
            // of the page.
            activity.navigator.navigate(SectionBrief().apply { title = "Web"; url = "https://www.pribram.example/" })
            AppRunner.idle(200)
            assertNotNull(dialog(activity, "leave_dialog") as? LeaveAppDialogFragment)
            dialog(activity, "leave_dialog")!!.dismiss()
        } finally {
            leaveDialog(false)
        }
        AppRunner.idle(200)
        // "open" (another app) asks through its own dialog
        activity.navigator.navigate("cityguide://open?androidPackage=cz.example.app")
        AppRunner.idle(200)
        assertNotNull(dialog(activity, "external_leave_dialog") as? LeaveExternalAppDialogFragment)
        // without the dialog an external url opens outside the app
        activity.navigator.navigate("https://www.pribram.example/")
        // With the flag off, an https url starts ACTION_VIEW, read from the application's shadow,
        // and the app stays on the detail.
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.action)
        assertTrue(screen(activity) is DetailFragment)
    }

    @Test
    fun developerTools() {
        // devMode is static, so the finally block restores it for the other tests.
        DevPrefs.devMode = true
        try {
            val activity = startOnDashboard()
            clickText(activity, "Nastavení")
            waitFor<SettingsFragment>(activity)
            // the version row opens the dev dialog
            assertTrue(AppRunner.waitUntil { AppRunner.texts(activity).any { it.contains(appVersion()) } })
            // clickText needs an exact match, so the full row text containing the version name is
            // looked up first.
            clickText(activity, AppRunner.texts(activity).first { it.contains(appVersion()) })
            assertTrue(AppRunner.waitUntil { dialog(activity, "debug_dialog") is DevDialogFragment })
            dialog(activity, "debug_dialog")!!.dismiss()
            AppRunner.idle(200)
            // the debug rows of Settings (below the fold) call these
            activity.navigator.navigateToLogger()
            waitFor<LoggerFragment>(activity)
            activity.onBackPressed()
            waitFor<SettingsFragment>(activity)
            activity.navigator.navigateToDebugIcon()
            waitFor<DebugIconFragment>(activity)
            activity.navigator.navigate("cityguide://debugTextBlocks")
            waitFor<DebugHtmlFragment>(activity)
            activity.navigator.navigate("cityguide://demo_deeplink")
            waitFor<DeeplinkDemoFragment>(activity)
        } finally {
            DevPrefs.devMode = false
        }
    }

    /**
     * The version name finds the Settings row that opens the developer dialog.
     */
    private fun appVersion() = cz.jalmevel.cityguide.utils.Platform.getAppVersionName()

    // endregion

    // region rules

    @Test
    fun parseUrlReadsSchemeAuthorityAndParams() {
        val u = SchemeHandler.parseUrl("cityguide://video?url=https%3A%2F%2Fyoutu.be%2Fx&zoom=currentLoc")!!
        assertEquals("cityguide", u.scheme)
        assertEquals("video", u.authority)
        assertEquals("https://youtu.be/x", u.params.getValue("url"))
        // Empty and null input give null, but a url with a space throws rather than returning
        // null, as runCatching shows.
        assertNull(SchemeHandler.parseUrl(""))
        assertNull(SchemeHandler.parseUrl(null))
        assertTrue(runCatching { SchemeHandler.parseUrl("cityguide://bad url") }.isFailure)
    }

    @Test
    fun eachAuthorityGivesItsFragment() {
        // linkedMapOf keeps insertion order, so the entries are checked in this order. A key may
        // carry a query string; it goes straight into the section url built below. An unknown
        // authority falls back to the general list.
        val expected = linkedMapOf<String, Class<*>>(
            "survey" to Survey2ListFragment::class.java,
            "survey2" to Survey2ListFragment::class.java,
            "mpp_survey" to Survey2ListFragment::class.java,
            "defects" to TicketListFragment::class.java,
            "onlineEditorContent" to ListEditorFragmentFinal::class.java,
            "noticeboard" to NoticeboardFragment::class.java,
            "section" to ListFragmentFinal::class.java,
            "oldsurvey" to ListFragmentFinal::class.java,
            "mpItemMapContent?slug=bazar" to MPItemsMapFragment::class.java,
            "mhdPositions" to SectionMapFragment::class.java,
            "mpItemListContent?slug=bazar" to MPListFragment::class.java,
            "map" to SectionMapFragment::class.java,
            "search" to SearchListFragment::class.java,
            "settings" to SettingsFragment::class.java,
            "smsRegister" to SMSRegistrationFragment::class.java,
            "profile" to ProfileFragment::class.java,
            "addEvent" to EventFragment::class.java,
            "eshop" to EshopFragment::class.java,
            "home" to DashboardFragment::class.java,
            "containers" to SectionMapFragment::class.java,
            "pureBlock" to PureBlockFragment::class.java,
            "debugTextBlocks" to DebugHtmlFragment::class.java,
            "newevents" to NewEventsFragment::class.java,
            "video?url=x" to Video2Fragment::class.java,
            "about" to AboutFragment::class.java,
            "blockCleaning" to BlockCleaningFragment::class.java,
            "feelingMap" to FeelingMapFragment::class.java,
            "parking?type=parking" to SectionMapFragment::class.java,
            "mapbox?selectType=single" to AdvancedMapFragment::class.java,
            "onlineEditorContentMap" to SectionMapFragment::class.java,
            "demo_deeplink" to DeeplinkDemoFragment::class.java,
            "unknownThing" to ListFragmentFinal::class.java
        )
        expected.forEach { (authority, cls) ->
            val section = SectionBrief().apply { guid = 7; title = "S"; url = "cityguide://$authority" }
            // The authority is the assertion message, so a failure names the entry that broke.
            assertEquals(authority, cls, SchemeHandler.getSectionFragment(section)?.javaClass)
        }
        // a section with another scheme or no url is a general list; without a section, screens
        // that need one give nothing
        assertEquals(ListFragmentFinal::class.java, SchemeHandler.getSectionFragment(SectionBrief().apply { url = "https://x.example" })?.javaClass)
        assertEquals(ListFragmentFinal::class.java, SchemeHandler.getSectionFragment(SectionBrief())?.javaClass)
        // Only parsedUrl is passed, with no section, so screens that need a section give null
        // while about still builds.
        assertNull(SchemeHandler.getSectionFragment(parsedUrl = SchemeHandler.parseUrl("cityguide://pureBlock")))
        assertNull(SchemeHandler.getSectionFragment(parsedUrl = SchemeHandler.parseUrl("cityguide://unknownThing")))
        assertEquals(AboutFragment::class.java, SchemeHandler.getSectionFragment(parsedUrl = SchemeHandler.parseUrl("cityguide://about"))?.javaClass)
    }

    @Test
    fun leaveDialogRule() {
        leaveDialog(false)
        // With the flag off, even an external https url needs no dialog.
        assertFalse(SchemeHandler.shouldShowLeaveDialog(SchemeHandler.parseUrl("https://x.example")))
        leaveDialog(true)
        try {
            assertTrue(SchemeHandler.shouldShowLeaveDialog(SchemeHandler.parseUrl("https://x.example")))
            // With the flag on, web urls and the open authority ask first, while an in-app section
            // url and a null url do not.
            assertTrue(SchemeHandler.shouldShowLeaveDialog(SchemeHandler.parseUrl("cityguide://open?androidPackage=a")))
            assertFalse(SchemeHandler.shouldShowLeaveDialog(SchemeHandler.parseUrl("cityguide://section")))
            assertFalse(SchemeHandler.shouldShowLeaveDialog(null))
        } finally {
            leaveDialog(false)
        }
    }

    /** guid > url > ticket > survey > notification title > VIEW link. */
    @Test
    fun extrasRoutingOrder() {
        // The guid wins over url, ticket and title, so the detail opens.
        var activity = laterRun(intent().putExtra(DEEPLINK_ITEM_GUID, 101L)
            .putExtra(DEEPLINK_ITEM_URL, "cityguide://about").putExtra(DEEPLINK_TICKET_ID, "T1")
            .putExtra(DEEPLINK_ITEM_TITLE, "Zpráva"))
        waitFor<DetailFragment>(activity)
        // Without a guid, the url wins over survey and title.
        activity = AppRunner.launch(intent().putExtra(DEEPLINK_ITEM_URL, "cityguide://about")
            .putExtra(DEEPLINK_SURVEY_ID, "S1").putExtra(DEEPLINK_ITEM_TITLE, "Zpráva")).get()
        waitFor<AboutFragment>(activity)
        // Without guid or url, the survey id wins over the notification title.
        activity = AppRunner.launch(intent().putExtra(DEEPLINK_SURVEY_ID, "S1").putExtra(DEEPLINK_ITEM_TITLE, "Zpráva")).get()
        val survey = activity
        // the survey list opens the survey itself
        assertTrue(AppRunner.waitUntil { survey.supportFragmentManager.fragments.any { it is Survey2ListFragment || it is Survey2Fragment } })
    }

    // endregion
}

/*
 * Drives the map screens of the running app under Robolectric: section maps fed by stored items or
 * server feeds, the list-to-map switch, the feeling map with its sign-in gate and type choice, the
 * advanced map's single-select layers, the marketplace map and the location picker. Most tests
 * start at the dashboard and open a section by guid. They then poll with AppRunner until symbols
 * or lines appear in the fragment's annotation managers, read back through the symbols helper. Map
 * taps are made as a down/up touch pair on the MapView after a layout pass. The test server behind
 * AppTestRunner is seeded beforehand and inspected afterwards for what the app sent.
 */
package cz.jalmevel.cityguide

import android.Manifest
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import cz.jalmevel.cityguide.fragment.AdvancedMapFragment
import cz.jalmevel.cityguide.fragment.FeelingMapFragment
import cz.jalmevel.cityguide.fragment.ILocationPickerFragment
import cz.jalmevel.cityguide.fragment.LocationPickerFragment
import cz.jalmevel.cityguide.fragment.MPItemsMapFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.FeelingType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The section maps, the location picker and the feeling map. */
@RunWith(AppTestRunner::class)
class MapsTest {

    /**
     * Flattens the manager's sparse array of annotations into a list by index. A null manager
     * gives an empty list, so polling can start before the map exists.
     */
    private fun symbols(manager: SymbolManager?): List<Symbol> {
        val annotations = manager?.annotations ?: return emptyList()
        return (0 until annotations.size()).map { annotations.valueAt(it) }
    }

    /** A tap on the map view at (x, y), as a finger gives it. */
    private fun tapMap(root: View, x: Float, y: Float) {
        // The layout pass comes first so the MapView has a size and the tap coordinates land
        // inside it.
        AppRunner.layout(root)
        val map = AppRunner.find(root) { it is MapView }!!
        val t = SystemClock.uptimeMillis()
        // Both events share the down time t and are 50 ms apart, well below the long-press
        // timeout, so they read as a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // Lets the map's gesture handling and click listeners run before the caller checks the
        // outcome.
        AppRunner.idle(300)
    }

    @Test
    fun sectionMapShowsItemsWithPlaceAndOnlineFeeds() {
        val a = startAtDashboard()
        val map = open(a, 17) as SectionMapFragment
        AppRunner.waitUntil { symbols(map.symbolManager).isNotEmpty() }
        // Symbols carry the item title as their text, so this exact list shows which items were
        // placed.
        assertEquals(listOf("Kontejner – Náměstí 17. listopadu"), symbols(map.symbolManager).map { it.textField })

        val parking = open(a, 27) as SectionMapFragment
        // The feed loads asynchronously, so this waits for at least two symbols before comparing
        // as a set, which ignores order.
        AppRunner.waitUntil { symbols(parking.symbolManager).size >= 2 }
        assertEquals(setOf("Parkoviště Náměstí", "Parkoviště Aquapark"), symbols(parking.symbolManager).map { it.textField }.toSet())
    }

    @Test
    fun listMapSwitchPlacesOnlyItemsWithCoordinates() {
        val a = startAtDashboard()
        open(a, 1)
        // Each item is loaded by observing its Room LiveData and polling until it arrives, and the
        // full items are then handed to the navigator.
        a.navigator.navigateToSectionMapFragment(ArrayList(listOf(101L, 104L).map { guid ->
            var item: ItemFull? = null
            App.database.itemDao().loadFullByGuid(guid).observeForever { item = it }
            AppRunner.waitUntil { item != null }
            item!!
        }), sectionTitle = "Aktuality")
        AppRunner.waitUntil { AppRunner.currentFragment(a) is SectionMapFragment }
        val map = AppRunner.currentFragment(a) as SectionMapFragment
        AppRunner.waitUntil { symbols(map.symbolManager).isNotEmpty() }
        // The extra idle gives late symbols time to appear, so the exact-list assertion would
        // catch an item placed without coordinates.
        AppRunner.idle(500)
        assertEquals("the item without coordinates gets no symbol", listOf("Den otevřených dveří na radnici"),
            symbols(map.symbolManager).map { it.textField })
    }

    @Test
    fun feelingMapAsksToSignInThenSendsTheChosenFeeling() {
        val a = startAtDashboard()
        val f = open(a, 26) as FeelingMapFragment
        AppRunner.idle(500)
        val header = f.requireView().findViewById<View>(R.id.headerInfoWindoLinearLayout)
        header.performClick()
        AppRunner.idle(300)
        // Without a signed-in user, the header tap opens a dialog instead of the feeling form.
        assertTrue("the sign-in gate", ShadowDialog.getLatestDialog()?.isShowing == true)
        ShadowDialog.getLatestDialog().dismiss()

        FirebaseAuth.getInstance().signInWithEmail("jana@example.cz", true)
        // After sign-in, the same header tap shows the feeling text instead of the gate.
        header.performClick()
        AppRunner.waitUntil { AppRunner.texts(a).any { it.startsWith("Cítím se tu dobře") } }
        tapMap(a.window.decorView, 200f, 300f)
        f.requireView().findViewById<View>(R.id.sendButton).performClick()
        AppRunner.idle(300)
        val chooser = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(chooser)
        // Clicks list position 2 in the chooser. The server record's typeId must then be 1, so the
        // list position and the type id differ.
        chooser.listView.performItemClick(null, 2, 2)
        assertTrue(AppRunner.waitUntil { AppTestRunner.server.feelings.isNotEmpty() })
        assertEquals(1, (AppTestRunner.server.feelings.last()["typeId"] as Number).toInt())
    }

    @Test
    fun feelingTypeChoiceSkipsTypesWithNoFreeVotes() {
        val a = startAtDashboard()
        FirebaseAuth.getInstance().signInWithEmail("jana@example.cz", true)
        val f = open(a, 26) as FeelingMapFragment
        // The first type has 0 in its third value and the second has 2. The expected outcome is a
        // disabled first button and a preselected second one.
        f.addFeelingTypes(listOf(FeelingType(1, "Dobře", 0, 5), FeelingType(2, "Nebezpečně", 2, 5)))
        val buttons = ArrayList<RadioButton>()
        // find is used only as a walk over the view tree. Returning false keeps it going, so every
        // RadioButton is collected in tree order.
        AppRunner.find(f.requireView()) { if (it is RadioButton) buttons.add(it); false }
        assertEquals(listOf(false, true), buttons.map { it.isChecked })
        assertFalse(buttons[0].isEnabled)
        assertTrue(f.requireView().findViewById<View>(R.id.sendButton).isEnabled)

        // Replacing the types with only the zero-count one leaves nothing selectable, so the send
        // button must turn off.
        f.addFeelingTypes(listOf(FeelingType(1, "Dobře", 0, 5)))
        assertFalse("no type free: sending is refused", f.requireView().findViewById<View>(R.id.sendButton).isEnabled)
    }

    @Test
    fun busPositionsTrafficInfoAndGpxRouteFromTheServer() {
        val a = startAtDashboard()
        val bus = open(a, 10) as SectionMapFragment
        AppRunner.waitUntil { symbols(bus.symbolManager).size >= 2 }
        assertEquals(setOf("Linka 1", "Linka 2"), symbols(bus.symbolManager).map { it.textField }.toSet())

        val traffic = open(a, 29) as SectionMapFragment
        // The traffic section must produce exactly one line, and the next assertion checks that it
        // has two points.
        assertTrue("the closure line", AppRunner.waitUntil { traffic.lineManager?.annotations?.size() == 1 })
        assertEquals(2, traffic.lineManager!!.annotations.valueAt(0).latLngs.size)

        // the detail's GPX button opens the map with the route's URL
        a.navigator.navigateToSectionMapFragment(ArrayList<ItemFull>(), null, "Trasa objížďky", null, "https://www.pribram.example/files/objizdka.gpx")
        // The new fragment must be a different instance from traffic, because that one already has
        // one line and would satisfy the check at once.
        assertTrue(AppRunner.waitUntil { (AppRunner.currentFragment(a) as? SectionMapFragment)?.let { it !== traffic && it.lineManager?.annotations?.size() == 1 } == true })
        val route = (AppRunner.currentFragment(a) as SectionMapFragment).lineManager!!.annotations.valueAt(0).latLngs
        // The three route points are compared by latitude only, in order.
        assertEquals(listOf(49.6912, 49.6920, 49.6935), route.map { it.latitude })
    }

    @Test
    fun advancedMapSingleSelectShowsOneLayer() {
        val a = startAtDashboard()
        val map = open(a, 28) as AdvancedMapFragment
        // With singleSelect, choosing a menu item leaves only that layer's symbols, as the
        // following steps check.
        assertTrue(map.singleSelect)
        AppRunner.waitUntil { symbols(map.symbolManager).size >= 2 }
        assertEquals(setOf("Letní kino u rybníka", "Běh na Svatou Horu"), symbols(map.symbolManager).map { it.textField }.toSet())
        // Menu items are looked up by title rather than by position.
        AppRunner.waitUntil { map.menu?.size() == 2 }
        val races = (0 until map.menu!!.size()).map { map.menu!!.getItem(it) }.first { it.title == "Závody" }
        map.onOptionsItemSelected(races)
        AppRunner.idle(300)
        assertEquals(listOf("Běh na Svatou Horu"), symbols(map.symbolManager).map { it.textField })
        val concerts = (0 until map.menu!!.size()).map { map.menu!!.getItem(it) }.first { it.title == "Koncerty" }
        map.onOptionsItemSelected(concerts)
        AppRunner.idle(300)
        assertEquals(listOf("Letní kino u rybníka"), symbols(map.symbolManager).map { it.textField })
    }

    @Test
    fun marketplaceMapPlacesItemsWithALocation() {
        val server = AppTestRunner.server
        // Three seeded items: one in bazar with a location, one in bazar without, and one under
        // another slug with a location. Only the first is expected to get a symbol.
        server.mpItems[901L] = mutableMapOf("id" to 901L, "parent" to mapOf("slug" to "bazar"), "title" to "Kolo na prodej",
            "location" to mapOf("latitude" to 49.69, "longitude" to 14.01, "place" to "Náměstí"))
        server.mpItems[902L] = mutableMapOf("id" to 902L, "parent" to mapOf("slug" to "bazar"), "title" to "Bez místa")
        server.mpItems[903L] = mutableMapOf("id" to 903L, "parent" to mapOf("slug" to "jiny"), "title" to "Jiný bazar",
            "location" to mapOf("latitude" to 49.7, "longitude" to 14.0))
        val a = startAtDashboard()
        val map = open(a, 7) as MPItemsMapFragment
        assertTrue(AppRunner.waitUntil { symbols(map.symbolManager).isNotEmpty() })
        AppRunner.idle(300)
        assertEquals(listOf("Kolo na prodej"), symbols(map.symbolManager).map { it.textField })
        // a tap on the marker shows the item in the bottom window
        AppRunner.layout(a.window.decorView)
        // Projects the symbol's LatLng to screen pixels so the tap lands on the marker.
        val at = map.mapBoxMap!!.projection.toScreenLocation(symbols(map.symbolManager).first().latLng)
        tapMap(a.window.decorView, at.x, at.y)
        assertTrue(AppRunner.texts(a).contains("Náměstí"))
        // the map asked for the location; granting it turns the location on
        val asked = shadowOf(a).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        assertTrue(map.mapBoxMap!!.locationComponent.isLocationComponentEnabled)
    }

    /** A form that opens the location picker as its child, as the ticket and marketplace forms do. */
    class PickerHost : Fragment(), ILocationPickerFragment {
        /**
         * Stays null until the picker reports a point. `closed` records the picker's call to
         * back().
         */
        var picked: Pair<Double?, Double?>? = null
        var closed = false
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context).apply { id = R.id.container + 1000 }
        override fun locationPicked(lat: Double?, lon: Double?) { picked = lat to lon }
        override fun back() { closed = true }
    }

    @Test
    fun locationPickerGivesTheTappedPointBack() {
        val a = startAtDashboard()
        val host = PickerHost()
        a.supportFragmentManager.beginTransaction().replace(R.id.container, host).commitNow()
        // The picker opens at 49.69, 14.01, which the first assertion reads back before any tap.
        host.childFragmentManager.beginTransaction().add(R.id.container + 1000, LocationPickerFragment.newInstance(49.69, 14.01))
            .addToBackStack(null).commit()
        AppRunner.idle(800)
        val picker = host.childFragmentManager.fragments.filterIsInstance<LocationPickerFragment>().first()
        assertEquals(49.69, picker.picked!!.latitude, 1e-6)
        tapMap(a.window.decorView, 100f, 200f)
        val tapped = picker.picked!!
        // A difference in either coordinate counts as a move, since a tap could keep one axis
        // unchanged.
        assertTrue("the tap moved the marker", tapped.latitude != 49.69 || tapped.longitude != 14.01)
        picker.requireView().findViewById<View>(R.id.locationPickerConfirmButton).performClick()
        AppRunner.idle(300)
        // Confirm hands the last picked point to the host as a latitude-longitude pair and then
        // closes through back().
        assertEquals(tapped.latitude to tapped.longitude, host.picked)
        assertTrue(host.closed)
    }
}

/*
 * Shows content items and an online layer as markers, and GPX routes and online lines as lines, on
 * a Mapbox streets map. The arguments from one of the two newInstance factories choose the
 * sources. Once the style has loaded, initMapbox registers the icons, creates the symbol and line
 * managers and calls loadData. Each source fills its own list and calls redraw, which rebuilds
 * every marker and line from all the lists, so results may arrive in any order. The top-level
 * helpers hold the style, tap, camera and info-window work.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.os.Bundle
import android.util.Xml

import androidx.fragment.app.FragmentActivity

import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.Line
import com.mapbox.mapboxsdk.plugins.annotation.LineManager
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions

import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.observeOnce

import org.xmlpull.v1.XmlPullParser

import java.io.File
import java.io.Reader
import java.io.StringReader

/**
 * Map of a section or of given items, with optional online layers read as GeoJSON from a URL
 * (bus positions, parking capacity, traffic info) and an optional GPX route.
 */
open class SectionMapFragment : MapBoxMapFragment() {

    /**
     * Argument keys written by the two factories and read in onCreate, initMapbox, loadData and
     * onlineUrl.
     */
    companion object {
        const val ITEMS = "ITEMS"
        const val ITEM_GUIDS = "ITEM_GUIDS"
        const val SECTION_ID = "SECTION_ID"
        const val SECTION_TITLE = "SECTION_TITLE"
        const val SECTION_COLOR = "SECTION_COLOR"
        const val PATH = "PATH"
        const val BUS_POSITIONS_URL = "BUS_POSITIONS_URL"
        const val PARKING_CAPACITY_URL = "PARKING_CAPACITY_URL"
        const val TRAFFIC_INFO_URL = "TRAFFIC_INFO_URL"
        const val SHOW_ONLINE_FORM = "SHOW_ONLINE_FORM"
        const val FORCE_MAP_TYPE = "FORCE_MAP_TYPE"
        const val ZOOM_TO_CURRENT_PLACE = "ZOOM_TO_CURRENT_PLACE"

        /**
         * Image names under which initMapbox registers the two marker bitmaps and which addSymbol
         * puts on each symbol.
         */
        const val ITEM_ICON = "itemIcon"
        const val ONLINE_ICON = "onlineIcon"

        /** How a parking place is labelled: by its free or by its occupied spaces. */
        enum class MapType(val type: String) {
            FREE_SPACES("free"),
            OCCUPIED("occupied")
        }

        /**
         * Factory for given items, given item guids and an optional GPX path. Null items, guids
         * and color are left out of the bundle, so loadData and onCreate see them as absent.
         */
        fun newInstance(items: ArrayList<ItemFull>?, itemGuids: ArrayList<Long>?, sectionTitle: String, sectionColor: Int?, path: String?): SectionMapFragment {
            return SectionMapFragment().apply {
                arguments = Bundle().apply {
                    items?.let { putSerializable(ITEMS, it) }
                    itemGuids?.let { putSerializable(ITEM_GUIDS, it) }
                    putString(SECTION_TITLE, sectionTitle)
                    sectionColor?.let { putInt(SECTION_COLOR, it) }
                    putString(PATH, path)
                }
            }
        }

        /**
         * Factory for a whole section and one online layer. The forced map type is stored by its
         * enum name and read back with valueOf in onCreate.
         */
        fun newInstance(sectionId: Long?, title: String, defaultColor: Int?, busPositionsUrl: String? = null,
                        parkingCapacityUrl: String? = null, trafficInfoUrl: String? = null,
                        showOnlineForm: Boolean = false, forceMapType: MapType? = null,
                        zoomToCurrentPlace: Boolean = false): SectionMapFragment {
            return SectionMapFragment().apply {
                arguments = Bundle().apply {
                    sectionId?.let { putLong(SECTION_ID, it) }
                    putString(SECTION_TITLE, title)
                    defaultColor?.let { putInt(SECTION_COLOR, it) }
                    putString(BUS_POSITIONS_URL, busPositionsUrl)
                    putString(PARKING_CAPACITY_URL, parkingCapacityUrl)
                    putString(TRAFFIC_INFO_URL, trafficInfoUrl)
                    putBoolean(SHOW_ONLINE_FORM, showOnlineForm)
                    forceMapType?.let { putString(FORCE_MAP_TYPE, it.name) }
                    putBoolean(ZOOM_TO_CURRENT_PLACE, zoomToCurrentPlace)
                }
            }
        }
    }

    /** One marker: where, what it says and, for content items, the item it opens. */
    class MapPoint(val latLng: LatLng, val title: String?, val subtitle: String?, val item: ItemFull? = null)

    override var sectionTitle = ""
    /**
     * Stays red unless the arguments hold SECTION_COLOR. It colours item markers and every drawn
     * line.
     */
    var sectionColor: Int = Color.RED
    /**
     * Decides whether parking labels count free or occupied spaces; it changes only through
     * FORCE_MAP_TYPE.
     */
    var mapType = MapType.FREE_SPACES
    /**
     * Both managers exist only from the style callback until onDestroyView, and redraw does
     * nothing while either is null.
     */
    var symbolManager: SymbolManager? = null
    var lineManager: LineManager? = null

    private var itemPoints: List<MapPoint> = emptyList()
    private var onlinePoints: List<MapPoint> = emptyList()
    private var onlineLines: List<List<LatLng>> = emptyList()
    private var routePoints: List<LatLng> = emptyList()
    /**
     * Maps a symbol's id to the point it shows, so a tap can find its point. It is refilled on
     * every redraw.
     */
    private val symbolPoints = HashMap<Long, MapPoint>()
    /**
     * Becomes true after the first redraw that had any point to show. Later redraws then leave the
     * camera where the user moved it.
     */
    private var zoomedToData = false

    /**
     * Only one online layer is read: when several URLs are given, bus positions come before
     * parking capacity, which comes before traffic info.
     */
    private val onlineUrl: String?
        get() = arguments?.let { it.getString(BUS_POSITIONS_URL) ?: it.getString(PARKING_CAPACITY_URL) ?: it.getString(TRAFFIC_INFO_URL) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = arguments?.getString(SECTION_TITLE) ?: ""
        // containsKey is checked because a missing key would make getInt return 0 instead of
        // keeping red.
        if (arguments?.containsKey(SECTION_COLOR) == true) sectionColor = arguments?.getInt(SECTION_COLOR) ?: sectionColor
        // valueOf throws for a name that is not one of the two enum names, and newInstance only
        // writes valid names.
        arguments?.getString(FORCE_MAP_TYPE)?.let { mapType = MapType.valueOf(it) }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = true)
    }

    /**
     * All setup waits for the loaded style, because the icons and both managers need it. loadData
     * runs last, so every redraw it causes finds the managers.
     */
    override fun initMapbox(first: Boolean, savedStateInstance: Bundle?) {
        setStreetsStyle { map, style, mapView ->
            style.addImage(ITEM_ICON, AdvancedMapFragment.markerBitmap(sectionColor))
            style.addImage(ONLINE_ICON, AdvancedMapFragment.markerBitmap(Color.BLUE))
            lineManager = LineManager(mapView, map, style)
            symbolManager = clickableSymbolManager(mapView, map, style,
                onSymbol = { t -> symbolPoints[t.id]?.let { showPoint(it) } },
                onMap = { showBottomInfoWindow(false, false) })
            hideLoading()
            // getBoolean gives false when the key is absent, so zooming to the user's place is
            // opt-in.
            if (arguments?.getBoolean(ZOOM_TO_CURRENT_PLACE) == true) {
                enableLocationComponent(style)
                zoomToMyLocation()
            }
            loadData()
        }
    }

    private fun loadData() {
        // Without arguments there is no source and the map stays empty.
        val args = arguments ?: return
        @Suppress("UNCHECKED_CAST")
        val items = args.getSerializable(ITEMS) as? ArrayList<ItemFull>
        @Suppress("UNCHECKED_CAST")
        val guids = args.getSerializable(ITEM_GUIDS) as? ArrayList<Long>
        if (items != null) {
            setItems(items)
        }
        // Each guid is loaded on its own. Each result is added to the items already on the map and
        // setItems runs again, so guids 7 and 9 give [item 7] and then [item 7, item 9]. A null
        // result is ignored.
        guids?.forEach { guid ->
            DB.itemDao().loadFullByGuid(guid).observeOnce { item ->
                item?.let { setItems(itemPoints.mapNotNull { p -> p.item } + it) }
            }
        }
        if (args.containsKey(SECTION_ID)) {
            // The items of the section and of all its loaded children are flattened into one list,
            // which replaces the item points.
            DB.sectionDao().loadFullWithChildren(args.getLong(SECTION_ID)).observeOnce { sections ->
                setItems(sections?.flatMap { it.items ?: emptyList() } ?: emptyList())
            }
        }
        args.getString(PATH)?.let { loadRoute(it) }
        if (onlineUrl != null) loadOnlineData()
    }

    fun setItems(items: List<ItemFull>) {
        // Items lacking either coordinate get no marker.
        itemPoints = items.mapNotNull { item ->
            val lat = item.latitude?.toDouble()
            val lon = item.longitude?.toDouble()
            if (lat != null && lon != null) MapPoint(LatLng(lat, lon), item.title, item.subtitle, item) else null
        }
        redraw()
    }

    /** Reads the online layer: a GeoJSON FeatureCollection of points (markers) and lines. */
    fun loadOnlineData() {
        // No online URL means nothing is loaded.
        val url = onlineUrl ?: return
        CityguideClient.getInstance().import(url).observeOnce { response ->
            if (response is ApiSuccessResponse) {
                try {
                    // Any parse or property error is caught below and only logged, and the online
                    // layer keeps its previous content.
                    val collection = FeatureCollection.fromJson(response.body)
                    val points = ArrayList<MapPoint>()
                    val lines = ArrayList<List<LatLng>>()
                    collection.features()?.forEach { feature ->
                        val geometry = feature.geometry()
                        val title = if (feature.hasProperty("title")) feature.getStringProperty("title") else null
                        var subtitle = if (feature.hasProperty("subtitle")) feature.getStringProperty("subtitle") else null
                        // A capacity property replaces the subtitle. With capacity 50 and free 12,
                        // OCCUPIED gives "38/50 obsazeno" and FREE_SPACES gives "12/50 volno"; a
                        // missing free counts as 0.
                        if (feature.hasProperty("capacity")) {
                            val capacity = feature.getNumberProperty("capacity").toInt()
                            val free = if (feature.hasProperty("free")) feature.getNumberProperty("free").toInt() else 0
                            subtitle = if (mapType == MapType.OCCUPIED) "${capacity - free}/$capacity obsazeno" else "$free/$capacity volno"
                        }
                        // Points become online markers and line strings become lines; other
                        // geometry types are skipped.
                        when (geometry) {
                            is Point -> points.add(MapPoint(LatLng(geometry.latitude(), geometry.longitude()), title, subtitle))
                            is LineString -> lines.add(geometry.coordinates().map { LatLng(it.latitude(), it.longitude()) })
                        }
                    }
                    // Both lists are replaced as a whole, so a reload drops what the previous
                    // reply had.
                    onlinePoints = points
                    onlineLines = lines
                    redraw()
                } catch (e: Exception) {
                    timber.log.Timber.e(e)
                }
            }
        }
    }

    /** The GPX route: a local file or a URL; track, route and way points make one line. */
    fun loadRoute(path: String) {
        if (path.startsWith("http")) {
            CityguideClient.getInstance().import(path).observeOnce { response ->
                if (response is ApiSuccessResponse) {
                    routePoints = parseGpx(StringReader(response.body))
                    redraw()
                }
            }
        } else {
            val file = File(path.removePrefix("file://"))
            if (file.exists()) {
                // use closes the reader even when parsing throws.
                routePoints = file.reader().use { parseGpx(it) }
                redraw()
            }
        }
    }

    /**
     * Reads only trkpt and rtept elements, in document order, into one list. Points with a missing
     * or non-numeric lat or lon are skipped. On a parse error, the points read so far are
     * returned.
     */
    fun parseGpx(reader: Reader): List<LatLng> {
        val points = ArrayList<LatLng>()
        try {
            val parser = Xml.newPullParser()
            parser.setInput(reader)
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && (parser.name == "trkpt" || parser.name == "rtept")) {
                    val lat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()
                    val lon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()
                    if (lat != null && lon != null) points.add(LatLng(lat, lon))
                }
            }
        } catch (e: Exception) {
            timber.log.Timber.e(e)
        }
        return points
    }

    /** Draws all markers and lines again from what is loaded. */
    fun redraw() {
        val symbols = symbolManager ?: return
        val lines = lineManager ?: return
        // Everything is deleted first so a redraw never duplicates markers. symbolPoints is
        // cleared because the ids of the deleted symbols no longer exist.
        symbols.deleteAll()
        lines.deleteAll()
        symbolPoints.clear()
        itemPoints.forEach { addSymbol(symbols, it, ITEM_ICON) }
        onlinePoints.forEach { addSymbol(symbols, it, ONLINE_ICON) }
        // Drops the alpha byte for the line colour: Color.RED, 0xFFFF0000, masked with 0xFFFFFF
        // gives 0xFF0000, written as "#FF0000".
        val colorHex = String.format("#%06X", 0xFFFFFF and sectionColor)
        (onlineLines + listOf(routePoints)).filter { it.size > 1 }.forEach {
            lines.create(LineOptions().withLatLngs(it).withLineColor(colorHex).withLineWidth(4f))
        }
        if (!zoomedToData) {
            // moveCameraToPoints returns false for an empty list, so the camera move is retried on
            // each redraw until data arrives.
            zoomedToData = moveCameraToPoints(itemPoints.map { it.latLng } + routePoints + onlinePoints.map { it.latLng })
        }
    }

    private fun addSymbol(manager: SymbolManager, point: MapPoint, icon: String) {
        val symbol = manager.create(
            SymbolOptions()
                .withLatLng(point.latLng)
                .withIconImage(icon)
                .withTextField(point.title ?: "")
        )
        // Registers the new symbol's id so a tap on it can reach this point.
        symbolPoints[symbol.id] = point
    }

    fun showPoint(point: MapPoint) {
        // Only points that carry an item get a click action, which opens the item's detail in the
        // section colour; online points just show their texts.
        showInfoWindow(point.title, point.subtitle, null, point.latLng, point.item?.let { item -> { navigator?.navigateToDetail(item, item.guid, sectionColor) } })
    }

    /**
     * Both managers are released and set to null before super, so a redraw arriving after the view
     * is gone returns early.
     */
    override fun onDestroyView() {
        symbolManager?.onDestroy()
        lineManager?.onDestroy()
        symbolManager = null
        lineManager = null
        super.onDestroyView()
    }
}

/** Sets the streets style on the map, then gives onStyle the map, the style and the map's view (none when the view is gone). */
fun MapBoxMapFragment.setStreetsStyle(onStyle: (MapboxMap, Style, MapView) -> Unit) {
    // Without a map, the style is not set and onStyle is not called.
    val map = mapBoxMap ?: return
    map.setStyle(Style.MAPBOX_STREETS) { style ->
        val mapView = view?.findViewById<MapView>(R.id.mapBoxMapView) ?: return@setStyle
        onStyle(map, style, mapView)
    }
}

/** The symbol manager of a map: icons may overlap, a tap on a symbol goes to onSymbol, a tap elsewhere on the map to onMap. */
fun clickableSymbolManager(mapView: MapView, map: MapboxMap, style: Style, onSymbol: (Symbol) -> Unit, onMap: () -> Unit): SymbolManager {
    val manager = SymbolManager(mapView, map, style).apply {
        // Overlap is allowed so that markers close together all stay visible instead of hiding one
        // another.
        iconAllowOverlap = true
        addClickListener(object : OnSymbolClickListener {
            override fun onAnnotationClick(t: Symbol): Boolean {
                onSymbol(t)
                // Returning true marks the tap as handled by the symbol.
                return true
            }
        })
    }
    map.addOnMapClickListener(object : MapboxMap.OnMapClickListener {
        override fun onMapClick(point: LatLng): Boolean {
            onMap()
            // Returning false leaves the map tap to any other listeners.
            return false
        }
    })
    return manager
}

/** Moves the camera onto the points: one at zoom 15, more within their bounds; false when there are none. */
fun MapBoxMapFragment.moveCameraToPoints(points: List<LatLng>): Boolean {
    // No points leave the camera alone. One point is shown at zoom 15, and two or more are fitted
    // into their bounds with 48 dp of padding.
    when (points.size) {
        0 -> return false
        1 -> mapBoxMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(points[0], 15.0))
        else -> mapBoxMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(points).build(), getDp(48)))
    }
    return true
}

/** Shows a title and a subtitle in the bottom window (tappable when onClick is given) and moves the camera to latLng. */
fun MapBoxMapFragment.showInfoWindow(title: String?, subtitle: String?, subtitleMaxLines: Int?, latLng: LatLng, onClick: (() -> Unit)?) {
    // Without the view or the frame, nothing is shown and the camera stays.
    val frame = view?.findViewById<android.widget.FrameLayout>(R.id.infoWindowFrameLayout) ?: return
    // The previous window's content is removed, so only one window shows at a time.
    frame.removeAllViews()
    frame.addView(android.widget.LinearLayout(frame.context).apply {
        orientation = android.widget.LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
        addView(android.widget.TextView(context).apply {
            text = title ?: ""
            textSize = 18f
            setTextColor(Color.BLACK)
        })
        // The subtitle view is added only when there is a subtitle, and its line limit only when
        // one is given.
        subtitle?.let { s -> addView(android.widget.TextView(context).apply { text = s; subtitleMaxLines?.let { maxLines = it } }) }
        // The click goes on the whole panel, not just on the title.
        onClick?.let { click -> setOnClickListener { click() } }
    })
    showBottomInfoWindow(true, false)
    // The camera moves to the point and keeps the current zoom.
    animateCameraToPosition(latLng, mapBoxMap?.cameraPosition?.zoom)
}

/*
 * Shows a section's sub-sections as marker layers on a Mapbox map. Setting the section guid in
 * onCreate makes the view model load the sections from the database. setLayers turns them into a
 * LayerFilterTree, and its observer rebuilds the menu and asks for markers to be drawn. The style
 * callback in initMapbox creates the symbol manager and asks for the same draw.
 * addSourcesIfAllIsReady draws only once both the style and the layers exist, so the later of the
 * two triggers the drawing. The drawn symbols are tracked in layerSymbols and symbolItems, which
 * link marker taps back to items, and both are emptied when the view is destroyed.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions

import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.et_kutils.getDp

/**
 * Map of a section's items in layers: each sub-section of the section is one layer that the menu
 * shows or hides (with singleSelect only one layer at a time). A marker tap shows the item in the
 * bottom info window; a tap on the window opens the detail.
 */
open class AdvancedMapFragment : MapBoxMapFragment() {

    companion object {
        const val BUNDLE_KEY_SECTION = "BUNDLE_KEY_SECTION"
        const val SINGLE_SELECT = "SINGLE_SELECT"
        const val MARKER_ICON = "markerIcon"

        /**
         * The section travels as a serialized argument, so it is restored with the fragment;
         * singleSelect decides whether the layer menu allows one layer or many.
         */
        fun newInstance(section: SectionBrief, singleSelect: Boolean): AdvancedMapFragment {
            return AdvancedMapFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(BUNDLE_KEY_SECTION, section)
                    putBoolean(SINGLE_SELECT, singleSelect)
                }
            }
        }

        /** A round marker bitmap in the given colour. */
        fun markerBitmap(color: Int, sizePx: Int = getDp(24)): Bitmap {
            // Draws a white disc of full size and then a coloured disc 3 dp smaller in radius,
            // which leaves a white ring; at 24 dp the coloured radius is 9 dp.
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.WHITE
            canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, paint)
            paint.color = color
            canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f - getDp(3), paint)
            return bitmap
        }
    }

    /** The layers of the map: layer key (sub-section guid) to its items, and which are shown. */
    class LayerFilterTree(val layers: Map<String, SectionFull>, val valuesForMapLayers: Map<String, Boolean>?)

    class AdvancedMapViewModel : ViewModel() {
        val sectionGuid = MutableLiveData<Long>()

        /**
         * Each new guid replaces the database source, so only the latest section's children are
         * observed.
         */
        val sections: LiveData<List<SectionFull>> = Transformations.switchMap(sectionGuid) {
            DB.sectionDao().loadFullWithChildren(it)
        }

        val layerFilterTree = MutableLiveData<LayerFilterTree?>()

        /**
         * Only sections with items become layers, keyed by their guid as a string. A layer keeps
         * its previous visibility, and a new layer starts out shown.
         */
        fun setLayers(sections: List<SectionFull>) {
            val old = layerFilterTree.value?.valuesForMapLayers
            val layers = LinkedHashMap<String, SectionFull>()
            // The LinkedHashMap keeps the section order, and the menu item ids and
            // onOptionsItemSelected both depend on that order.
            sections.filter { !it.items.isNullOrEmpty() }.forEach { layers[it.guid.toString()] = it }
            val values = LinkedHashMap<String, Boolean>()
            layers.keys.forEach { values[it] = old?.get(it) ?: true }
            layerFilterTree.value = LayerFilterTree(layers, values)
        }

        /**
         * With single and show both true, every other layer is switched off. With keys a, b and c
         * all shown, setLayerShown("b", true, true) gives a false, b true and c false. Hiding a
         * layer leaves the others as they were.
         */
        fun setLayerShown(key: String, show: Boolean, single: Boolean) {
            val tree = layerFilterTree.value ?: return
            val values = LinkedHashMap<String, Boolean>()
            tree.valuesForMapLayers?.forEach { (k, v) ->
                values[k] = if (k == key) show else if (single && show) false else v
            }
            // A new tree object is assigned, so the observers see the change and redraw.
            layerFilterTree.value = LayerFilterTree(tree.layers, values)
        }
    }

    val viewModel: AdvancedMapViewModel by lazy {
        ViewModelProvider(this).get(AdvancedMapViewModel::class.java)
    }

    var section: SectionBrief? = null
    var singleSelect = false
    var menu: Menu? = null
    var symbolManager: SymbolManager? = null
    var infoMarker: Symbol? = null

    /** Symbols of each shown layer, by layer key. */
    private val layerSymbols = HashMap<String, List<Symbol>>()
    /**
     * Maps a symbol id to its item, so a marker tap can find the item it belongs to.
     */
    private val symbolItems = HashMap<Long, ItemFull>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        section = arguments?.getSerializable(BUNDLE_KEY_SECTION) as? SectionBrief
        singleSelect = arguments?.getBoolean(SINGLE_SELECT) ?: false
        setHasOptionsMenu(true)
        // Without a section no guid is set, so sections never loads and the map stays without
        // layers.
        section?.let { viewModel.sectionGuid.value = it.guid }
    }

    override fun prepareNavigation(activity: androidx.fragment.app.FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = section?.title ?: "", showBack = true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null list counts as empty, which clears all layers.
        viewModel.sections.observe(viewLifecycleOwner) { sections ->
            viewModel.setLayers(sections ?: emptyList())
        }
        // Every change to the tree rebuilds the menu check marks and redraws the markers.
        viewModel.layerFilterTree.observe(viewLifecycleOwner) {
            activity?.invalidateOptionsMenu()
            addSourcesIfAllIsReady()
        }
    }

    override fun initMapbox(first: Boolean, savedStateInstance: Bundle?) {
        val map = mapBoxMap ?: return
        map.setStyle(Style.MAPBOX_STREETS) { style ->
            style.addImage(MARKER_ICON, markerBitmap(sectionColorOr(Color.RED)))
            // If the view is gone, the callback returns before the symbol manager exists, so no
            // markers are drawn.
            val mapView = view?.findViewById<MapView>(R.id.mapBoxMapView) ?: return@setStyle
            symbolManager = SymbolManager(mapView, map, style).apply {
                // Lets markers and labels overlap instead of being hidden when they collide.
                iconAllowOverlap = true
                addClickListener(object : OnSymbolClickListener {
                    override fun onAnnotationClick(t: Symbol): Boolean {
                        onSymbolClick(t)
                        return true
                    }
                })
            }
            // The new manager holds no symbols, so the old lists are dropped; the next draw then
            // counts as the first one and zooms.
            layerSymbols.clear()
            map.addOnMapClickListener(object : MapboxMap.OnMapClickListener {
                override fun onMapClick(point: LatLng): Boolean {
                    onLatLngClick(point)
                    // Returns false, so other map click listeners still receive the tap.
                    return false
                }
            })
            hideLoading()
            addSourcesIfAllIsReady()
        }
    }

    /**
     * Accepts the colour with or without a leading '#', so "FF0000" and "#FF0000" both parse. A
     * parse error falls back to the default.
     */
    fun sectionColorOr(default: Int): Int {
        return section?.color?.let {
            try {
                Color.parseColor("#" + it.removePrefix("#"))
            } catch (e: Exception) {
                null
            }
        } ?: default
    }

    /** Shows or hides the markers of one layer. */
    fun showLayers(key: String, show: Boolean) {
        val manager = symbolManager ?: return
        // The layer's old markers are always removed first, so redrawing a shown layer does not
        // duplicate its markers.
        layerSymbols.remove(key)?.forEach {
            symbolItems.remove(it.id)
            manager.delete(it)
        }
        if (!show) return
        // An unknown key only clears that layer.
        val layer = viewModel.layerFilterTree.value?.layers?.get(key) ?: return
        val symbols = ArrayList<Symbol>()
        layer.items?.forEach { item ->
            val lat = item.latitude?.toDouble()
            val lon = item.longitude?.toDouble()
            // Items without both coordinates get no marker.
            if (lat != null && lon != null) {
                val symbol = manager.create(
                    SymbolOptions()
                        .withLatLng(LatLng(lat, lon))
                        .withIconImage(MARKER_ICON)
                        .withTextField(item.title ?: "")
                )
                symbolItems[symbol.id] = item
                symbols.add(symbol)
            }
        }
        // An empty list is stored as well, so the layer still counts as drawn.
        layerSymbols[key] = symbols
    }

    /** Puts the markers on the map once both the style and the layers are there. */
    open fun addSourcesIfAllIsReady() {
        // Called from both the style callback and the layer observer; it does its work only once
        // both are ready.
        if (mapBoxMap?.style?.isFullyLoaded != true || symbolManager == null) return
        val values = viewModel.layerFilterTree.value?.valuesForMapLayers ?: return
        // Only the first draw zooms the camera, so switching layers later keeps the user's view.
        val firstDraw = layerSymbols.isEmpty()
        values.forEach { (key, show) -> showLayers(key, show) }
        if (firstDraw) zoomToSymbols()
    }

    private fun zoomToSymbols() {
        val points = layerSymbols.values.flatten().map { it.latLng }
        // One marker is centred at zoom 15, several are fitted into bounds with 48 dp padding, and
        // with none the camera stays where it is.
        if (points.size == 1) {
            mapBoxMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(points[0], 15.0))
        } else if (points.size > 1) {
            val bounds = LatLngBounds.Builder().includes(points).build()
            mapBoxMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, getDp(48)))
        }
    }

    open fun onSymbolClick(symbol: Symbol) {
        // Symbols that are not in symbolItems are ignored.
        val item = symbolItems[symbol.id] ?: return
        infoMarker = symbol
        showItemInfo(item.title, item.subtitle) {
            // The detail opens in the section colour, or in gray when the section has none.
            navigator?.navigateToDetail(item, item.guid, sectionColorOr(Color.GRAY))
        }
        // Moves the camera to the marker and keeps the current zoom.
        animateCameraToPosition(symbol.latLng, mapBoxMap?.cameraPosition?.zoom)
    }

    /** Fills the bottom info window with a title and subtitle; a tap runs onClick. */
    fun showItemInfo(title: String?, subtitle: String?, onClick: (() -> Unit)?) {
        val frame = view?.findViewById<FrameLayout>(R.id.infoWindowFrameLayout) ?: return
        // Replaces the previous item's info content.
        frame.removeAllViews()
        val layout = LinearLayout(frame.context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
            addView(TextView(context).apply {
                text = title ?: ""
                textSize = 18f
                setTextColor(Color.BLACK)
            })
            if (!subtitle.isNullOrBlank()) {
                addView(TextView(context).apply { text = subtitle })
            }
            // Without onClick the window does not react to taps.
            onClick?.let { click -> setOnClickListener { click() } }
        }
        frame.addView(layout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        showBottomInfoWindow(true, false)
    }

    open fun onLatLngClick(latlng: LatLng) {
        // A tap on an empty part of the map closes the info window.
        removeInfoMarker()
    }

    open fun removeInfoMarker() {
        infoMarker = null
        showBottomInfoWindow(false, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        this.menu = menu
        // Removes the layer items from the previous build, since the menu is rebuilt after each
        // tree change, and keeps the other groups.
        menu.removeGroup(0)
        val tree = viewModel.layerFilterTree.value
        tree?.layers?.entries?.forEachIndexed { index, entry ->
            menu.add(0, index + 1, index, entry.value.title ?: "").apply {
                isCheckable = true
                isChecked = tree.valuesForMapLayers?.get(entry.key) == true
                setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }
        }
        // Makes the group exclusive, so only one layer can appear checked.
        if (singleSelect) menu.setGroupCheckable(0, true, true)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Ids that do not match a layer, such as the back action, go to the base class.
        val key = viewModel.layerFilterTree.value?.layers?.keys?.elementAtOrNull(item.itemId - 1)
            ?: return super.onOptionsItemSelected(item)
        // In single mode the chosen layer is always shown and the others are hidden. Otherwise the
        // layer's current check state is flipped, and the new state appears when the menu is
        // rebuilt.
        viewModel.setLayerShown(key, if (singleSelect) true else !item.isChecked, singleSelect)
        return true
    }

    override fun onDestroyView() {
        // Clearing both maps makes the next view start with a first draw and a zoom.
        symbolManager?.onDestroy()
        symbolManager = null
        layerSymbols.clear()
        symbolItems.clear()
        super.onDestroyView()
    }
}

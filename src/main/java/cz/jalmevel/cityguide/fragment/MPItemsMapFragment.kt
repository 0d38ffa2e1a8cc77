/*
 * Shows marketplace items as labelled map markers. Once the style is ready, initMapbox registers
 * the marker image, creates a clickable SymbolManager and enables location. It then calls refresh,
 * which loads the items from the URL argument (a Moshi-parsed JSON list) or otherwise from
 * MPItemsRepository by slug. drawItems rebuilds every symbol and the symbol-id-to-item map from
 * `items`, so a marker tap finds its item for the info window. The info window opens the item
 * dialog with this fragment as the refresh delegate, so a sent rating reloads the map. The camera
 * fits the items only until one fit has succeeded.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater

import androidx.fragment.app.FragmentActivity

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.squareup.moshi.Types

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.observeOnce

/**
 * The items of a marketplace section on the map: from the section's slug, or from the given URL
 * (a JSON list of items). A marker tap shows the item in the bottom window, a tap there shows it
 * whole with its actions.
 */
class MPItemsMapFragment : MapBoxMapFragment(), IMpRefreshDelegate {

    companion object {
        const val SLUG = "SLUG"
        const val TITLE = "TITLE"
        const val URL = "URL"
        const val MP_ICON = "mpIcon"

        /**
         * Any argument may be null; refresh prefers a non-blank URL over SLUG.
         */
        fun newInstance(slug: String?, title: String?, url: String?): MPItemsMapFragment = MPItemsMapFragment().apply {
            arguments = Bundle().apply {
                putString(SLUG, slug)
                putString(TITLE, title)
                putString(URL, url)
            }
        }
    }

    var symbolManager: SymbolManager? = null
    /**
     * Kept whole so the item dialog and the create form can derive the categories from all loaded
     * items.
     */
    var items: List<MPItem> = emptyList()
    /**
     * Maps a symbol id to its item; cleared and refilled on every draw.
     */
    private val symbolItems = HashMap<Long, MPItem>()
    /**
     * While false, each draw tries to fit the camera to the points; once a fit reports true, later
     * refreshes leave the user's view alone.
     */
    private var zoomed = false

    /**
     * The title is always read from the arguments, and the setter ignores writes, so other
     * assignments have no effect.
     */
    override var sectionTitle: String
        get() = arguments?.getString(TITLE) ?: ""
        set(value) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = showBack)
    }

    override fun initMapbox(first: Boolean, savedStateInstance: Bundle?) {
        setStreetsStyle { map, style, mapView ->
            style.addImage(MP_ICON, AdvancedMapFragment.markerBitmap(Color.rgb(0, 150, 136)))
            // A symbol tap shows the item behind that symbol id, and a tap on the map itself hides
            // the bottom window.
            symbolManager = clickableSymbolManager(mapView, map, style,
                onSymbol = { t -> symbolItems[t.id]?.let { showItem(it, t.latLng) } },
                onMap = { showBottomInfoWindow(false, false) })
            enableLocationComponent(style)
            // The first load waits for the style, so symbolManager already exists when drawItems
            // runs.
            refresh()
        }
    }

    override fun refresh() {
        // Called back as IMpRefreshDelegate after a rating; without a view it does nothing.
        if (view == null) return
        val url = arguments?.getString(URL)
        if (!url.isNullOrBlank()) {
            showLoading()
            // observeOnce takes the first response only and has no lifecycle owner.
            CityguideClient.getInstance().import(url).observeOnce { response ->
                hideLoading()
                // On a failed request only the loading indicator goes away, and the old items and
                // markers stay.
                if (response is ApiSuccessResponse) {
                    val adapter = CityguideClient.moshi.adapter<List<MPItem>>(Types.newParameterizedType(List::class.java, MPItem::class.java))
                    // Unparseable JSON or a JSON null gives an empty list, which clears all
                    // markers.
                    items = try {
                        adapter.fromJson(response.body) ?: emptyList()
                    } catch (e: Exception) {
                        emptyList()
                    }
                    drawItems()
                }
            }
        } else {
            // A missing slug is passed as "". The indicator shows while the status is LOADING and
            // hides on any other status, and items are replaced only on SUCCESS.
            MPItemsRepository.items(arguments?.getString(SLUG) ?: "").observeOnceWhenFinished(viewLifecycleOwner) {
                when (it.status) {
                    Status.LOADING -> showLoading()
                    else -> {
                        hideLoading()
                        if (it.status == Status.SUCCESS) {
                            items = it.data.orEmpty()
                            drawItems()
                        }
                    }
                }
            }
        }
    }

    fun drawItems() {
        // Without a symbol manager (map not ready or view destroyed) nothing is drawn.
        val manager = symbolManager ?: return
        manager.deleteAll()
        symbolItems.clear()
        val points = ArrayList<LatLng>()
        items.forEach { item ->
            val lat = item.location?.latitude
            val lon = item.location?.longitude
            // Items lacking either coordinate get no marker and do not count toward the camera
            // fit.
            if (lat != null && lon != null) {
                val latLng = LatLng(lat, lon)
                val symbol = manager.create(SymbolOptions().withLatLng(latLng).withIconImage(MP_ICON).withTextField(item.title ?: ""))
                symbolItems[symbol.id] = item
                points.add(latLng)
            }
        }
        // Example: if the first load has no located items the fit may fail and zoomed stays false,
        // so the next draw tries again.
        if (!zoomed) zoomed = moveCameraToPoints(points)
    }

    fun showItem(item: MPItem, latLng: LatLng) {
        // The window shows the place, or the item text when there is no place; tapping it opens
        // the item dialog.
        showInfoWindow(item.title, item.location?.place ?: item.text, 2, latLng) { showMpItemDialog(item, items, sectionTitle, this) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Cleared first, so repeated menu creation never stacks duplicate entries.
        menu.clear()
        val slug = arguments?.getString(SLUG)
        // Only slug-based sections offer a new item; a URL-only map has no create entry.
        if (!slug.isNullOrBlank()) {
            menu.add(0, 1, 0, getString(R.string.mp_new)).setOnMenuItemClickListener {
                // The category choices come from the items loaded at the moment of the tap.
                navigator?.navigate(MpItemCreateFragment.newInstance(mpFilterConf(items), slug, sectionTitle, mpBasicConf()))
                true
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroyView() {
        // Destroyed and set to null before super.onDestroyView, so a later drawItems returns
        // early.
        symbolManager?.onDestroy()
        symbolManager = null
        super.onDestroyView()
    }
}

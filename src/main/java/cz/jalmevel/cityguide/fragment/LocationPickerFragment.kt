/*
 * Puts a single movable marker on a MapBoxMapFragment map and returns its position to the parent
 * form. onCreateView wraps the base map in a frame with a confirm button. initMapbox loads the
 * street style, registers the red marker image, creates the SymbolManager, picks the start point,
 * centres on it and places the marker. It then lets each map tap move the marker. placeMarker
 * keeps `picked` and the drawn marker in step. confirm hands `picked` to the parent, pops the
 * parent's child back stack and then calls back.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getDp

/**
 * Child map of a form (ILocationPickerFragment): a marker starts at the given point (or the
 * user's location, or the map centre), a map tap moves it, and the confirm button hands its
 * position to the parent and closes the picker.
 */
class LocationPickerFragment : MapBoxMapFragment() {

    companion object {
        const val LAT = "LAT"
        const val LON = "LON"
        /**
         * Name under which the marker image is added to the style; every symbol refers to it by
         * this name.
         */
        const val PICKER_ICON = "pickerIcon"

        /**
         * Each coordinate is stored only when non-null, and the start point is read from the
         * arguments only when both are present.
         */
        fun newInstance(lat: Double?, lon: Double?): LocationPickerFragment {
            return LocationPickerFragment().apply {
                arguments = Bundle().apply {
                    lat?.let { putDouble(LAT, it) }
                    lon?.let { putDouble(LON, it) }
                }
            }
        }
    }

    var symbolManager: SymbolManager? = null
    var marker: Symbol? = null
    /**
     * Null until the map style has loaded, so confirming before that passes two nulls to the
     * parent.
     */
    var picked: LatLng? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mapRoot = super.onCreateView(inflater, container, savedInstanceState)
        return mapWithBottomButton(inflater, mapRoot, R.id.locationPickerConfirmButton, R.string.location_picker_confirm) { confirm() }
    }

    override fun initMapbox(first: Boolean, savedStateInstance: Bundle?) {
        setStreetsStyle { map, style, mapView ->
            style.addImage(PICKER_ICON, AdvancedMapFragment.markerBitmap(Color.RED))
            // iconAllowOverlap keeps the marker drawn even where it collides with other map
            // symbols.
            symbolManager = SymbolManager(mapView, map, style).apply { iconAllowOverlap = true }
            hideLoading()
            enableLocationComponent(style)

            // Priority: both arguments, then the last known location if the location component is
            // active, then the current camera target. Example: with only LAT stored, the user's
            // location is used.
            val start = if (arguments?.containsKey(LAT) == true && arguments?.containsKey(LON) == true) {
                LatLng(requireArguments().getDouble(LAT), requireArguments().getDouble(LON))
            } else {
                map.locationComponent.takeIf { it.isLocationComponentActivated }?.lastKnownLocation?.let { LatLng(it) }
                    ?: map.cameraPosition.target
            }
            // The camera is centred on the start point at zoom 15 before the marker is drawn
            // there.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 15.0))
            placeMarker(start)
            map.addOnMapClickListener(object : MapboxMap.OnMapClickListener {
                override fun onMapClick(point: LatLng): Boolean {
                    placeMarker(point)
                    // Returning true marks the tap as handled by this listener.
                    return true
                }
            })
        }
    }

    fun placeMarker(latLng: LatLng) {
        picked = latLng
        // Everything is deleted before creating, so at most one marker exists at any time.
        symbolManager?.deleteAll()
        marker = symbolManager?.create(
            SymbolOptions()
                .withLatLng(latLng)
                .withIconImage(PICKER_ICON)
        )
    }

    fun confirm() {
        val parent = parentFragment as? ILocationPickerFragment
        // The parent receives the point before the picker is removed, and a parent that does not
        // implement the interface receives nothing, though the pop still happens.
        parent?.locationPicked(picked?.latitude, picked?.longitude)
        // Pops the parent's child back stack, since the picker is a child fragment of the form.
        parentFragment?.childFragmentManager?.popBackStack()
        parent?.back()
    }

    override fun onDestroyView() {
        // Destroyed before super.onDestroyView and set to null, so placeMarker afterwards draws
        // nothing.
        symbolManager?.onDestroy()
        symbolManager = null
        super.onDestroyView()
    }
}

/** The map of a MapBoxMapFragment on a white, clickable frame, with one button (id, text) at its bottom. */
fun MapBoxMapFragment.mapWithBottomButton(inflater: LayoutInflater, mapRoot: View?, buttonId: Int, textRes: Int, onClick: () -> Unit): View {
    val frame = FrameLayout(inflater.context)
    frame.setBackgroundColor(Color.WHITE)
    // A clickable frame takes the touches its children leave, so they do not reach views
    // underneath.
    frame.isClickable = true
    frame.addView(mapRoot, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    frame.addView(Button(inflater.context).apply {
        id = buttonId
        text = getString(textRes)
        setOnClickListener { onClick() }
    }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
        bottomMargin = getDp(24)
    })
    return frame
}

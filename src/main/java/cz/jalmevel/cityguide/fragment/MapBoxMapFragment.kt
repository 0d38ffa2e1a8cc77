/*
 * Hosts a Mapbox map view inside an abstract fragment and forwards each fragment lifecycle event
 * to it. Once the map arrives asynchronously, it is handed to the subclass through initMapbox. Two
 * permission paths lead to the same location-component setup: the Mapbox PermissionsManager and
 * EasyPermissions with request code 1001. Both end by showing the my-location and follow buttons.
 * Camera moves either jump directly or run an AnimatorSet that pairs a position animator with a
 * zoom animator, and a new animation cancels the running one. Helpers also size and show the
 * bottom info window, toggle the loading overlay and render views into bitmaps.
 */
package cz.jalmevel.cityguide.fragment

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.CallSuper
import androidx.annotation.UiThread
import androidx.fragment.app.FragmentActivity
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.visible

import kotlinx.android.synthetic.main.fragment_mapbox_map.*

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks

/**
 * The suppression covers the camera methods, which redeclare their nullable newZoom parameter as a
 * non-null val of the same name after the null check.
 */
@Suppress("NAME_SHADOWING")
abstract class MapBoxMapFragment : BaseFragment(), PermissionCallbacks {
    /**
     * Duration in milliseconds for each zoom and position animator; animateCameraToPosition
     * replaces it with 500 for its whole set.
     */
    val CAMERA_ANIMATION_TIME = 1950L
    /**
     * Key for the zoom in the arguments bundle and the saved-state bundle, and the property name
     * read from features.
     */
    val ZOOM = "zoom"
    /**
     * Stays null unless the arguments contain the ZOOM key.
     */
    var lastZoom: Double? = null
    /**
     * Kept so that a new camera animation can cancel the one still playing before it starts.
     */
    var animatorSet: AnimatorSet? = null
    var animationRunning = false
    /**
     * Recomputed on every map callback; it is false only when a different map instance replaces an
     * earlier one.
     */
    var isMapBoxMapSame = true
    val animationHandler: Handler? = null
    var rootView: View? = null

    /**
     * Null until the getMapAsync callback runs; every use is null-safe, so map calls made before
     * then do nothing.
     */
    var mapBoxMap: MapboxMap? = null

    /**
     * The toolbar is hidden only when the host activity is a MainActivity.
     */
    @UiThread
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.hideToolbar()
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The key check matters because getDouble would return 0.0 for a missing key, and lastZoom
        // should stay null in that case.
        arguments?.let {
            if (it.containsKey(ZOOM)) {
                lastZoom = arguments?.getDouble(ZOOM)
            }
        }
    }

    /**
     * When mapLandscapeEnabled is set, the activity may rotate while the map is shown;
     * onDestroyView locks it back to portrait.
     */
    @CallSuper
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (c.mapLandscapeEnabled) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        rootView = inflater.inflate(R.layout.fragment_mapbox_map, container, false)
        return rootView
    }

    @CallSuper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        frameLayout?.let {
            it.contentDescription = getAccessibilityText()
        }

        // The map view must receive onCreate with the saved state before getMapAsync, so it can
        // restore its own camera.
        mapBoxMapView?.onCreate(savedInstanceState)

        mapBoxMapView?.getMapAsync { mapBoxMap ->
            val firstLoad = this.mapBoxMap == null
            isMapBoxMapSame = this.mapBoxMap == mapBoxMap || this.mapBoxMap == null
            this.mapBoxMap = mapBoxMap
            initMapbox(firstLoad, savedInstanceState)
        }

        // A restored instance does not show the loading overlay, because the map restores its own
        // state.
        if (savedInstanceState != null) {
            hideLoading()
        }
    }

    /**
     * Called on every map delivery. first is true only when the fragment had no map before, and
     * savedStateInstance is the bundle passed to onViewCreated.
     */
    abstract fun initMapbox(first: Boolean, savedStateInstance: Bundle?)

    /**
     * The click handler centres on the last known location and keeps the current zoom.
     */
    fun userLocationFAB() {
        myLocationButton.let {
            it.visible(true)
        }
        myLocationButton.setOnClickListener {
            zoomToMyLocation()
        }
    }

    fun userFollowFAB() {
        followButton?.let {
            it.visible(true)
        }
        // The tap only switches the mode. The listener below recolours the button for every mode
        // change, including changes the location component makes itself.
        followButton?.setOnClickListener {
            // Toggles between no camera tracking and GPS tracking
            val isNotTracking = mapBoxMap?.locationComponent?.cameraMode == CameraMode.NONE
            if (isNotTracking) {
                mapBoxMap?.locationComponent?.cameraMode = CameraMode.TRACKING_GPS
            } else {
                mapBoxMap?.locationComponent?.cameraMode = CameraMode.NONE
            }
        }
        mapBoxMap?.locationComponent?.addOnCameraTrackingChangedListener(object :
            OnCameraTrackingChangedListener {
            override fun onCameraTrackingDismissed() {
            }

            override fun onCameraTrackingChanged(currentMode: Int) {
                // NONE shows a black icon on white and resets the bearing to north; any tracking
                // mode shows a white icon on the primary colour.
                if (currentMode == CameraMode.NONE) {
                    followButton?.let {
                      it.setColorFilter(getETColor(appContext, R.color.black))
                    }
                    followButton?.let {
                        it.backgroundTintList = ColorStateList.valueOf(getETColor(appContext, R.color.white))
                    }
                    mapBoxMap?.resetNorth()
                } else {
                    followButton?.let {
                        it.setColorFilter(getETColor(appContext, R.color.white))
                    }
                    followButton?.let {
                        it.backgroundTintList =
                            ColorStateList.valueOf(getThemeColor(appContext, R.attr.colorPrimary))
                    }
                }
            }
        })
    }

    /**
     * Created only in the no-permission branch of enableLocationComponent, so it stays null when
     * permission was already granted.
     */
    var permissionsManager: PermissionsManager? = null

    /**
     * Returns without effect if the fragment is detached. The style passed in must be the map's
     * loaded style, because activation binds the location layer to it.
     */
    fun enableLocationComponent(style: Style) {
        // Check if permissions are enabled and if not request
        if (activity == null) return
        if (PermissionsManager.areLocationPermissionsGranted(activity)) {
            // Activate the MapboxMap LocationComponent to show user location
            // Adding in LocationComponentOptions is also an optional parameter

            mapBoxMap?.locationComponent?.let {
                val locationComponentActivationOptions = LocationComponentActivationOptions.builder(requireActivity(), style)
                    .build()
                it.activateLocationComponent(locationComponentActivationOptions)
            }
            mapBoxMap?.locationComponent?.isLocationComponentEnabled = true
            // Set the component's camera mode
            mapBoxMap?.locationComponent?.cameraMode = CameraMode.NONE
            mapBoxMap?.locationComponent?.renderMode = RenderMode.COMPASS
            userLocationFAB()
            userFollowFAB()
        } else {
            // When the Mapbox manager gets a grant, it reports it through onPermissionsGranted.
            // The -1 request code marks a result that did not come from EasyPermissions. The
            // request is the activity's, so MainActivity hands the manager its result.
            permissionsManager = PermissionsManager(object : PermissionsListener {
                override fun onExplanationNeeded(permissionsToExplain: List<String>) {}
                override fun onPermissionResult(granted: Boolean) {
                    if (granted) {
                        onPermissionsGranted(-1, ArrayList())
                    }
                }
            })
            permissionsManager?.requestLocationPermissions(activity)
        }
    }

    /**
     * Height is 200 dp for big and 90 dp for small, and it is applied even when hiding, so the
     * next show keeps that size.
     */
    open fun showBottomInfoWindow(show: Boolean, showBig: Boolean = true) {
        var infoLayoutParams: ViewGroup.LayoutParams? = null
        if (showBig) {
            infoLayoutParams = infoWindowFrameLayout?.layoutParams
            infoLayoutParams?.height = getDp(200)
        } else {
            infoLayoutParams = infoWindowFrameLayout?.layoutParams
            infoLayoutParams?.height = getDp(90)
        }
        // The layout params are assigned back so the view requests a new layout; changing the
        // height in place alone would not trigger one.
        infoWindowFrameLayout?.layoutParams = infoLayoutParams

        infoWindowFrameLayout?.visible(show)
    }

    /**
     * Reads the view without a null check, so this may be called only while the fragment's view
     * exists.
     */
    fun isBottomInfoWindowVisible(): Boolean {
        return infoWindowFrameLayout.visibility == View.VISIBLE
    }

    /**
     * MapView requires each lifecycle call. Start and resume are forwarded after super, while
     * pause, stop and destroy are forwarded before super.
     */
    @CallSuper
    override fun onStart() {
        super.onStart()
        mapBoxMapView.onStart()
    }

    @CallSuper
    override fun onResume() {
        super.onResume()
        mapBoxMapView?.onResume()
    }

    @CallSuper
    override fun onPause() {
        mapBoxMapView?.onPause()
        super.onPause()
    }

    @CallSuper
    override fun onStop() {
        mapBoxMapView?.onStop()
        super.onStop()
    }

    @CallSuper
    override fun onLowMemory() {
        mapBoxMapView?.onLowMemory()
        super.onLowMemory()
    }

    @CallSuper
    override fun onDestroyView() {
        // The map view is destroyed together with the fragment's view, not in onDestroy, because a
        // new view brings a new MapView.
        mapBoxMapView?.onDestroy()
        super.onDestroyView()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Skipped when no map is ready, so a restore may find no ZOOM entry.
        mapBoxMap?.cameraPosition?.zoom?.let {
            outState.putDouble(ZOOM, it)
        }
        mapBoxMapView?.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Helper method for converting between a point location
     * and [LatLng].
     */
    fun convertToLatLng(feature: Feature): LatLng {
        val symbolPoint = feature.geometry() as Point
        return LatLng(symbolPoint.latitude(), symbolPoint.longitude())
    }

    fun zoomToMyLocation() {
        // Does nothing when the location component has no fix yet.
        mapBoxMap?.locationComponent?.lastKnownLocation?.let { location ->
            mapBoxMap?.let {
                it.animateCamera(CameraUpdateFactory.newLatLng(LatLng(location)))
            }
        }
    }

    /**
     * Animates the camera to the feature, using the zoom level stored
     * in the feature's [ZOOM] property.
     *
     * @param feature the feature from which to obtain coordinates
     */
    private fun animateCameraToSelection(feature: Feature) {
        // The feature must carry a numeric ZOOM property, or the conversion throws.
        val newZoom = feature.getNumberProperty(ZOOM).toDouble()
        animateCameraToSelection(feature, newZoom)
    }

    /**
     * Each child animator keeps its 1950 ms duration, so this glide is slower than
     * animateCameraToPosition. For example, moving from zoom 12 to 15 takes 1950 ms in both
     * position and zoom.
     */
    fun animateCameraToSelection(feature: Feature, newZoom: Double?) {
        if (newZoom == null) return
        val newZoom = newZoom!!
        val position = mapBoxMap?.cameraPosition

        // A null camera position means no map yet, and then nothing is animated.
        if (position != null) {
            if (animatorSet != null) {
                animatorSet?.cancel()
            }
            animatorSet = AnimatorSet()
            animatorSet?.playTogether(
                createLatLngAnimator(position.target, convertToLatLng(feature)),
                createZoomAnimator(position.zoom, newZoom)
            )
            animatorSet?.start()
        }
    }

    /**
     * Jumps in a single step without animating and leaves any running animatorSet untouched.
     */
    fun setCameraPosition(latLng: LatLng, newZoom: Double?) {
        if (newZoom == null) return
        val newZoom = newZoom!!
        mapBoxMap?.setCameraPosition(
            CameraPosition.Builder()
                .zoom(newZoom)
                .target(latLng)
                .build()
        )
    }

    fun animateCameraToPosition(latLng: LatLng, newZoom: Double?) {
        if (newZoom == null) return
        val newZoom = newZoom!!
        val position = mapBoxMap?.cameraPosition

        if (position != null) {
            if (animatorSet != null) {
                animatorSet?.cancel()
            }
            animationRunning = true
            animatorSet = AnimatorSet()
            animatorSet?.playTogether(
                createLatLngAnimator(position.target, latLng),
                createZoomAnimator(position.zoom, newZoom)
            )
            // A duration set on an AnimatorSet overrides every child's duration, so both animators
            // finish together after 500 ms instead of 1950 ms.
            animatorSet?.duration = 500
            animatorSet?.start()
            // The listener is added after start(), so only the later callbacks, such as end, reach
            // it.
            animatorSet?.addListener(object: Animator.AnimatorListener{
                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    animationHandler?.removeCallbacks { }

                    // postDelayed returns true once the runnable is queued, so the flag stays true
                    // until the runnable clears it 50 ms later.
                    animationRunning = Handler().postDelayed({ animationRunning = false }, 50)
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationStart(animation: Animator) {

                }

            })
        }
    }

    /**
     * Evaluator for LatLng pairs which provides a linear interpolation between
     * a start and end point.
     */
    class LatLngEvaluator : TypeEvaluator<LatLng> {
        /**
         * One instance is reused and overwritten on every frame, so a returned value must be used
         * before the next evaluate call; the update listener does this by moving the camera at
         * once.
         */
        private val latLng = LatLng()
        override fun evaluate(fraction: Float, startValue: LatLng, endValue: LatLng): LatLng {
            latLng.latitude =
                startValue.latitude + (endValue.latitude - startValue.latitude) * fraction
            latLng.longitude = (
                    startValue.longitude
                            + (endValue.longitude - startValue.longitude) * fraction
                    )
            return latLng
        }
    }

    /**
     * Creates an [Animator] for the camera's zoom.
     *
     * @param currentZoom current map zoom
     * @param targetZoom  target map zoom
     * @return the camera's zoom animator
     */
    private fun createZoomAnimator(currentZoom: Double, targetZoom: Double): Animator {
        // Animated as floats and widened back to double on each frame, so fractional zoom levels
        // are kept only to float precision.
        val zoomAnimator = ValueAnimator.ofFloat(currentZoom.toFloat(), targetZoom.toFloat())
        zoomAnimator.duration = CAMERA_ANIMATION_TIME
        zoomAnimator.interpolator = FastOutSlowInInterpolator()
        // Each frame moves only the zoom. The position animator moves only the target, so both can
        // run together without overwriting each other.
        zoomAnimator.addUpdateListener { valueAnimator ->
            mapBoxMap?.let {
                val zoom = valueAnimator.animatedValue as Float
                it.moveCamera(CameraUpdateFactory.zoomTo(zoom.toDouble()))
            }
        }
        return zoomAnimator
    }

    /**
     * Creates an [Animator] which will move the camera between 2 points.
     *
     * @param currentPosition current camera position
     * @param featurePoint    the feature's coordinates
     * @return a newly created latlng animator
     */
    private fun createLatLngAnimator(
        currentPosition: LatLng,
        featurePoint: LatLng
    ): Animator {
        val latLngAnimator = ValueAnimator.ofObject(
            LatLngEvaluator(), currentPosition,
            featurePoint
        )
        latLngAnimator.duration = CAMERA_ANIMATION_TIME
        latLngAnimator.interpolator = FastOutSlowInInterpolator()
        // Each frame recentres the camera on the interpolated point and leaves the zoom to the
        // zoom animator.
        latLngAnimator.addUpdateListener { valueAnimator ->
            mapBoxMap?.let {
                val point = valueAnimator.animatedValue as LatLng
                it.moveCamera(
                    CameraUpdateFactory.newLatLng(point)
                )
            }
        }
        return latLngAnimator
    }

    /**
     * Helper for generating bitmaps from views,
     * e.g. for use as [SymbolLayer] icons.
     */

    object SymbolGenerator {
        /**
         * Generate a Bitmap from an Android SDK View.
         *
         * @param view the View to be drawn to a Bitmap
         * @return the generated bitmap
         */
        internal fun generate(view: View): Bitmap {
            // An UNSPECIFIED spec with size 0 lets the view report its natural size without any
            // parent constraint.
            val measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            view.measure(measureSpec, measureSpec)
            val measuredWidth = view.measuredWidth
            val measuredHeight = view.measuredHeight
            // The view is laid out at its measured size at the origin, because draw renders only a
            // view that has bounds.
            view.layout(0, 0, measuredWidth, measuredHeight)
            // Bitmap.createBitmap throws if either size is zero, so the view must measure to a
            // non-empty size.
            val bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
            // The bitmap is cleared to transparent so that areas the view does not paint stay
            // see-through in the icon.
            bitmap.eraseColor(Color.TRANSPARENT)
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            return bitmap
        }
    }

    fun showLoading() {
        progressLayout?.visible(true)
    }

    fun hideLoading() {
        progressLayout?.visible(false)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Both permission paths end here; the request code is not checked.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        // Successfully granted permission, initialize the location engine
        enampleMyLocation()
    }

    /**
     * A denial leaves the location component inactive and both location buttons hidden.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
    }

    /**
     * EasyPermissions calls this method again once request 1001 is fully granted.
     */
    @AfterPermissionGranted(1001)
    fun enampleMyLocation() {
        // Only fine location is checked, so a grant of coarse location alone leads to a new
        // request.
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

        if (EasyPermissions.hasPermissions(appContext, *perms)) {
            // Get an instance of the component
            val locationComponentOptions =
                    LocationComponentOptions.builder(requireContext())
                            .build()
            // The map's style must already be loaded; a null style makes the non-null assertion
            // throw.
            val locationComponentActivationOptions =
                    LocationComponentActivationOptions.builder(requireContext(), mapBoxMap?.style!!)
                            .locationComponentOptions(locationComponentOptions)
                            .build()
            mapBoxMap?.locationComponent?.activateLocationComponent(locationComponentActivationOptions)
            mapBoxMap?.locationComponent?.isLocationComponentEnabled = true

            // Set the component's camera mode
            mapBoxMap?.locationComponent?.cameraMode = CameraMode.NONE

            // Set the component's render mode
            mapBoxMap?.locationComponent?.renderMode = RenderMode.COMPASS
            userLocationFAB()
            userFollowFAB()
        } else {
            // The rationale string is shown if the user declined before, and the code 1001 matches
            // the annotation above.
            EasyPermissions.requestPermissions(this, appContext.getString(R.string.location_req_perm), 1001, *perms)
        }
    }

    /**
     * Subclasses may override this; onViewCreated sets the result as the frame layout's content
     * description.
     */
    open fun getAccessibilityText(): String {
        return getString(R.string.access_map_default)
    }
}

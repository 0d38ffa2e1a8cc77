package cz.jalmevel.cityguide.fragment

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.mapbox.mapboxsdk.maps.Style

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.appContext

/**
 * Child of Survey2Fragment for a geolocated survey: shows the user's position; "Ověřit polohu"
 * checks it against the survey's place (latitude/longitude, radius in metres), then unlocks the
 * survey (CityguidePrefs.openGeolocationSurvey) and moves the parent on to the first question.
 */
class Survey2GeolocationMapFragment : MapBoxMapFragment() {

    companion object {
        fun newInstance(): Survey2GeolocationMapFragment = Survey2GeolocationMapFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mapRoot = super.onCreateView(inflater, container, savedInstanceState)
        return mapWithBottomButton(inflater, mapRoot, R.id.surveyVerifyLocationButton, R.string.survey_verify_location) { verify() }
    }

    override fun initMapbox(first: Boolean, savedStateInstance: Bundle?) {
        mapBoxMap?.setStyle(Style.MAPBOX_STREETS) { style ->
            hideLoading()
            enableLocationComponent(style)
            zoomToMyLocation()
        }
    }

    fun verify() {
        val parent = parentFragment as? Survey2Fragment ?: return
        val location = mapBoxMap?.locationComponent?.takeIf { it.isLocationComponentActivated }?.lastKnownLocation
        if (location == null) {
            Toast.makeText(appContext, getString(R.string.survey_location_unknown), Toast.LENGTH_SHORT).show()
            return
        }
        val survey = parent.survey2DetailViewModel.survey2.value ?: return
        val lat = survey.latitude
        val lon = survey.longitude
        val radius = survey.radius
        if (lat != null && lon != null && radius != null) {
            val distance = FloatArray(1)
            Location.distanceBetween(location.latitude, location.longitude, lat, lon, distance)
            if (distance[0] > radius) {
                Toast.makeText(appContext, getString(R.string.survey_location_too_far), Toast.LENGTH_SHORT).show()
                return
            }
        }
        CityguidePrefs.openGeolocationSurvey(survey.id)
        // The parent's back closes this child and brings its buttons back.
        parent.onBackPressed()
        parent.goOnIndex(0)
    }
}

package cz.jalmevel.cityguide.livedata

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MediatorLiveData
import cz.jalmevel.cityguide.preparator.LiveDataRepository

/**
 * The device position for a screen: the app's location (LiveDataRepository.locationLiveData,
 * (provider, location)) while observed. Without the location permission it holds (null, null), so
 * a one-shot observer still gets an answer.
 */
class LocationLiveData(private val activity: FragmentActivity) : MediatorLiveData<Pair<String?, Location?>>() {

    init {
        addSource(LiveDataRepository.locationLiveData) { value = it }
    }

    private fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    override fun onActive() {
        super.onActive()
        if (!hasPermission()) value = null to null
    }
}

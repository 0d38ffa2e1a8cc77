/*
 * Provides one app-wide LiveData of the device location, created lazily with the application
 * context. While it has active observers, it first emits the newest cached fix from the enabled
 * providers and then listens for updates from each of them on the main looper. When the last
 * observer leaves, the updates are removed.
 */
package cz.jalmevel.cityguide.preparator

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.LiveData
import cz.jalmevel.et_kutils.appContext

/** App-wide live data. */
object LiveDataRepository {

    /**
     * The device location while observed: (provider, location). The last known location comes
     * first; without the location permission nothing is emitted.
     */
    val locationLiveData: LiveData<Pair<String?, Location?>> by lazy { DeviceLocationLiveData(appContext) }

    private class DeviceLocationLiveData(context: Context) : LiveData<Pair<String?, Location?>>() {
        /**
         * This is null when the service is not a LocationManager, and then onActive and onInactive
         * do nothing.
         */
        private val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

        private val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Updates arrive on the main looper (see the subscription below), so value can be
                // set directly.
                value = location.provider to location
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }

        /**
         * Instead of checking the permission first, the code catches a SecurityException.
         */
        @SuppressLint("MissingPermission")
        override fun onActive() {
            val m = manager ?: return
            try {
                val providers = m.getProviders(true)
                // Picks the most recent cached fix by time. For example, a gps fix at time 100 and
                // a network fix at time 200 emit the network one. If no provider has a fix,
                // nothing is emitted.
                providers.mapNotNull { m.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let {
                    value = it.provider to it
                }
                // The same listener is registered for every enabled provider, with updates at
                // least 10 s and 10 m apart.
                providers.forEach { m.requestLocationUpdates(it, 10_000L, 10f, listener, Looper.getMainLooper()) }
            } catch (e: SecurityException) {
                // no location permission: no location
            }
        }

        override fun onInactive() {
            // One call unregisters the shared listener from every provider it was requested for.
            manager?.removeUpdates(listener)
        }
    }
}

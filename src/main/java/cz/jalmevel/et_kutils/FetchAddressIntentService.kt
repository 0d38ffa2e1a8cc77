/*
 * Runs onHandleIntent on the service's worker thread. It reads the receiver and location extras,
 * asks the Geocoder for at most one address, and replies once through deliverResultToReceiver. The
 * one exception is a missing receiver extra, in which case nothing is sent.
 */
package cz.jalmevel.et_kutils

import android.app.IntentService
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.ResultReceiver
import timber.log.Timber
import java.io.IOException
import java.util.Locale

/**
 * Turns a Location into a street address with the Geocoder and replies through the ResultReceiver
 * given in the intent: [SUCCESS_RESULT] with the address under [RESULT_DATA_KEY], or
 * [FAILURE_RESULT] with the reason under the same key.
 */
@Suppress("DEPRECATION")
class FetchAddressIntentService : IntentService("FetchAddressIntentService") {

    companion object {
        const val SUCCESS_RESULT = 0
        const val FAILURE_RESULT = 1
        private const val PACKAGE_NAME = "cz.jalmevel.cityguide.locationaddress"
        const val RECEIVER = "$PACKAGE_NAME.RECEIVER"
        const val RESULT_DATA_KEY = "$PACKAGE_NAME.RESULT_DATA_KEY"
        const val LOCATION_DATA_EXTRA = "$PACKAGE_NAME.LOCATION_DATA_EXTRA"
    }

    override fun onHandleIntent(intent: Intent?) {
        // Without a receiver there is nowhere to reply, so the intent is dropped silently.
        val receiver = intent?.getParcelableExtra<ResultReceiver>(RECEIVER) ?: return
        val location = intent.getParcelableExtra<Location>(LOCATION_DATA_EXTRA)
        if (location == null) {
            deliverResultToReceiver(receiver, FAILURE_RESULT, getString(R.string.no_location_data_provided_kutils))
            return
        }

        var addresses: List<Address>? = null
        // Stays empty unless the Geocoder threw, and that decides which failure message is sent
        // below.
        var errorMessage = ""
        try {
            // Asks for a single result because only the first address is used.
            addresses = Geocoder(this, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1)
        } catch (e: IOException) {
            errorMessage = getString(R.string.service_not_available_kutils)
            Timber.e(e, errorMessage)
        } catch (e: IllegalArgumentException) {
            errorMessage = getString(R.string.invalid_lat_long_used_kutils)
            Timber.e(e, "$errorMessage. Latitude = ${location.latitude}, Longitude = ${location.longitude}")
        }

        val address = addresses?.firstOrNull()
        if (address == null) {
            // If the Geocoder returned null or an empty list without throwing, the generic
            // no-address text is sent. A message set by an exception is kept.
            if (errorMessage.isEmpty()) errorMessage = getString(R.string.no_address_found_kutils)
            deliverResultToReceiver(receiver, FAILURE_RESULT, errorMessage)
        } else {
            // The address lines joined into one line, e.g. "Náměstí T. G. Masaryka 1, 261 01 Příbram".
            val lines = (0..address.maxAddressLineIndex).map { address.getAddressLine(it) }
            // The range includes maxAddressLineIndex. An address with no lines reports -1, which
            // gives an empty range and so an empty string.
            deliverResultToReceiver(receiver, SUCCESS_RESULT, lines.joinToString(", "))
        }
    }

    private fun deliverResultToReceiver(receiver: ResultReceiver, resultCode: Int, message: String) {
        // Success and failure both use RESULT_DATA_KEY, so only the result code tells an address
        // apart from an error text.
        receiver.send(resultCode, Bundle().apply { putString(RESULT_DATA_KEY, message) })
    }
}

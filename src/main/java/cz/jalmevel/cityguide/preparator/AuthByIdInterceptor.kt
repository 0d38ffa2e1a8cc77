/*
 * Stamps each request passing through this OkHttp interceptor with identification headers before
 * chain.proceed: DeviceId and CustomerId always, InstanceIdOld and EId only when preferences hold
 * those tokens.
 */
package cz.jalmevel.cityguide.preparator

import com.onesignal.OneSignal
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.OneSignalUtils
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber
import java.io.IOException

class AuthByIdInterceptor: Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder : Request.Builder  = chain.request().newBuilder()
        // With no OneSignal device state or user id, DeviceId is still sent, with an empty value.
        builder.header("DeviceId", OneSignal.getDeviceState()?.userId ?: "")
        runBlocking {
            OneSignalUtils.getId()?.let { Timber.tag("AuthByIdInterceptor").d("Timber: AuthByIdInterceptor intercepting one signal id")
            }
        }
        CityguidePrefs.syncInstanceIdToken?.let {
            builder.header("InstanceIdOld", it)
        }
        // header() replaces any CustomerId already on the request.
        builder.header("CustomerId", RC.general.customerId.toString())

        CityguidePrefs.eIdToken?.let {
            builder.header("EId", it)
        }

        return chain.proceed(builder.build())

    }

}

package cz.jalmevel.cityguide.preparator

import cz.jalmevel.cityguide.utils.OneSignalUtils
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class OneSignalAuthInterceptor: Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder : Request.Builder  = chain.request().newBuilder()
        // If OneSignalUtils.getId() is null, the header becomes "Api null" and the request still
        // proceeds.
        builder.header("Authorization", "Api ${OneSignalUtils.getId()}")
        return chain.proceed(builder.build())

    }

}

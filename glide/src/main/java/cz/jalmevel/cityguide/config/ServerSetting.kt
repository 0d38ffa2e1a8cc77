package cz.jalmevel.cityguide.config

import okhttp3.Interceptor

/**
 * The one switch that sends the app's network calls to a local server instead of the hosts named
 * in the config: the system property "cityguide.server" (e.g. http://127.0.0.1:8089). Unset, the
 * URLs stay as written. It lies beside the app's Glide module, whose image loads it points too.
 */
object ServerSetting {
    const val PROPERTY = "cityguide.server"

    val localBaseUrl: String?
        get() = System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() }?.trimEnd('/')

    /**
     * The url with its scheme and host (and port) replaced by the local server's; the path and
     * query stay. "https://a.example/data/x.xml" -> "http://127.0.0.1:8089/data/x.xml".
     */
    fun url(url: String): String {
        val local = localBaseUrl ?: return url
        val match = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*").find(url) ?: return url
        return local + url.substring(match.range.last + 1)
    }

    /** Sends each OkHttp call to [url] of its url. */
    val interceptor = Interceptor { chain ->
        val request = chain.request()
        chain.proceed(request.newBuilder().url(url(request.url.toString())).build())
    }
}

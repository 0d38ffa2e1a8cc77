package cz.jalmevel.cityguide.utils

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/** An error body of the APIs: {"error": {"title": …, "msg": …}}. */
class ErrorRes(val error: Error? = null) {
    class Error(val title: String? = null, val msg: String? = null)
}

class ErrorUtils {
    /** The error in a JSON error body; null when it is none. */
    fun errorFromJson(json: String?): ErrorRes? {
        if (json.isNullOrBlank()) return null
        return try {
            Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(ErrorRes::class.java).fromJson(json)
        } catch (e: Exception) {
            null
        }
    }
}

package cz.jalmevel.et_kutils.tickets

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Moshi for the ticket and survey classes (reflective Kotlin adapters, as in the app's prefs). */
val ticketsMoshi: Moshi by lazy { Moshi.Builder().add(KotlinJsonAdapterFactory()).build() }

/**
 * Parcelable through the class's own JSON form, so nested lists and objects travel whole.
 */
abstract class JsonParcelable : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        @Suppress("UNCHECKED_CAST")
        val adapter = ticketsMoshi.adapter(javaClass as Class<Any>)
        dest.writeString(adapter.toJson(this))
    }
}

/** The CREATOR of a JsonParcelable class. */
inline fun <reified T : JsonParcelable> jsonParcelableCreator(): Parcelable.Creator<T> = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = ticketsMoshi.adapter(T::class.java).fromJson(source.readString()!!)!!
    override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
}

private val apiDatePatterns = listOf(
    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
    "yyyy-MM-dd'T'HH:mm:ssXXX",
    "yyyy-MM-dd'T'HH:mm:ss.SSS",
    "yyyy-MM-dd'T'HH:mm:ss",
    "yyyy-MM-dd HH:mm:ss",
    "yyyy-MM-dd"
)

/**
 * Dates come from the APIs as ISO 8601 text (e.g. "2021-05-04T10:15:00+02:00" or "2021-05-04");
 * null or unreadable text gives null.
 */
fun parseApiDate(text: String?): Date? {
    if (text.isNullOrBlank()) return null
    for (pattern in apiDatePatterns) {
        try {
            val format = SimpleDateFormat(pattern, Locale.US)
            format.isLenient = false
            return format.parse(text) ?: continue
        } catch (e: ParseException) {
        } catch (e: IllegalArgumentException) {
        }
    }
    return null
}

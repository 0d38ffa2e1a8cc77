package cz.jalmevel.cityguide.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * Parcel support for the model classes that travel in Bundles: the object is written as its JSON
 * and read back from it.
 */
internal val parcelMoshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

internal fun <T> writeJsonToParcel(value: T, type: Class<T>, out: Parcel) {
    out.writeString(parcelMoshi.adapter(type).toJson(value))
}

internal inline fun <reified T : Any> jsonParcelCreator(): Parcelable.Creator<T> = object : Parcelable.Creator<T> {
    override fun createFromParcel(parcel: Parcel): T =
        parcelMoshi.adapter(T::class.java).fromJson(parcel.readString() ?: "null")!!

    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<T?> = java.lang.reflect.Array.newInstance(T::class.java, size) as Array<T?>
}

/*
 * Holds contact details mapped from JSON keys by Moshi; each field is nullable with an empty
 * default, and the class is java.io.Serializable.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json
import java.io.Serializable

data class BusinessCard (
    @Json(name = "address")
    var address: String? = "",
    @Json(name = "email")
    var email: List<String>? = listOf(),
    @Json(name = "latitude")
    var latitude: String? = "",
    @Json(name = "longitude")
    var longitude: String? = "",
    @Json(name = "name")
    var name: String? = "",
    @Json(name = "text")
    var text: String? = "",
    @Json(name = "phones")
    var phones: List<String>? = listOf(),
    @Json(name = "www")
    var www: List<String>? = listOf(),
    @Json(name = "image")
    var image: String? = ""
): Serializable {
    override fun toString(): String {
        // A null list prints as "null" through the safe call, while an empty one prints nothing.
        return "$name\n$address ($latitude,$longitude)\n${phones?.joinToString()}\n${email?.joinToString()}\n${www?.joinToString()}\n$image"
    }
}

/*
 * Request body carrying the device id, the current and previous instance ids, and a name,
 * serialized by Moshi under these keys.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NotificationUpdateReq(
    @Json(name = "device_id")
    var deviceId: String?,
    @Json(name = "instance_id")
    var instanceId: String?,
    @Json(name = "instance_id_old")
    var instanceIdOld: String?,
    @Json(name = "name")
    var name: String?
)

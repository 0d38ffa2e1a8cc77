package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json
import java.io.Serializable

/** Reply to NotificationService.updateToken: the backend's id of this device. */
data class NotificationUpdateRes(
    var notifResponseBody: NotifResponseBody? = null
) {
    data class NotifResponseBody(var deviceInfo: DeviceInfo? = null)
    data class DeviceInfo(var id: String? = null, var name: String? = null)
}

/** Reply of the booking forms: the free days or terms come as attributes (BOOKING_DAY / BOOKING_TERM). */
data class BookingResp(
    var entities: Entities? = null,
    var message: String? = null
) {
    data class Entities(var attribute: List<Attribute>? = null)
}

/** A feeling the user can put on the feeling map. */
data class FeelingType(
    var id: Int = 0,
    var name: String? = null,
    var freeVoteCount: Int = 0,
    var maxVoteCount: Int = 0
)

data class FeelingReq(
    var typeId: Int,
    var latitude: Double,
    var longitude: Double,
    var comment: String?,
    var image: String?
)

/** The NIA identity of the user as the e-shop registration sends it. */
data class NiaRegisterReq(
    var publicKey: String?,
    var acToken: String?
)

/** Reply of the SMS registration: the registered user once the code is verified. */
data class SMSRegistrationResp(
    var errorCode: Int? = null,
    var message: String? = null,
    var user: User? = null
) {
    data class User(
        var id: String? = null,
        var phone: String? = null,
        var name: String? = null,
        var code: String? = null
    ) : Serializable
}

/** What the user told about themselves in the profile (name and street). */
data class UserInfo(
    @Json(name = "name")
    var name: String? = null,
    @Json(name = "street")
    var street: String? = null
) : Serializable

/** No NIA registration (or no token) yet: the e-shop must be registered first. */
class NoRegistrationException : Exception("NIA registration missing")

/** The NIA registration failed; etTitle and etMessage are shown to the user. */
class NiaRegistrationException(val etTitle: String?, val etMessage: String?) : Exception(etMessage)

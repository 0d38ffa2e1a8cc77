package cz.jalmevel.cityguide.utils

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.Serializable

private val editorMoshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

/** When a geolocated notification was last shown for an item. */
data class GeonotifTime(val guid: Long, var shownTime: Long)

/** A photo or file of an editor item: data (base64) when picked, url once stored. */
data class AttachmentBase64(val id: Int?, val name: String?, val data: String?, val url: String?) : Serializable

/** A QR payment of an editor item (QR_CODE attribute value). */
data class PaymentInfo(val account: String?, val amount: Float?) : Serializable {
    fun toJson(): String? = editorMoshi.adapter(PaymentInfo::class.java).toJson(this)

    companion object {
        fun fromJson(json: String): PaymentInfo? = try {
            editorMoshi.adapter(PaymentInfo::class.java).fromJson(json)
        } catch (e: Exception) {
            null
        }
    }
}

/** An SMS payment of an editor item (SMS_PAYMENT attribute value). */
data class SMSInfo(val phone: String?, val text: String?) : Serializable {
    fun toJson(): String? = editorMoshi.adapter(SMSInfo::class.java).toJson(this)

    companion object {
        fun fromJson(json: String): SMSInfo? = try {
            editorMoshi.adapter(SMSInfo::class.java).fromJson(json)
        } catch (e: Exception) {
            null
        }
    }
}

/** Whether an offered item is still available (SELL_STATUS attribute value). */
enum class SellStatus(val value: Int) {
    AVAILABLE(0),
    SOLD(1)
}

package cz.jalmevel.cityguide.model

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

/** A category of e-shop items. */
data class EshopCategory(
    @Json(name = "id")
    val id: String?,
    @Json(name = "name")
    val name: String?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EshopCategory> = object : Parcelable.Creator<EshopCategory> {
            override fun createFromParcel(parcel: Parcel) = EshopCategory(parcel.readString(), parcel.readString())
            override fun newArray(size: Int) = arrayOfNulls<EshopCategory>(size)
        }
    }
}

/** A payment made for an e-shop item (or a custom payment). */
data class EshopPayment(
    @Json(name = "id")
    val id: String?,
    @Json(name = "amount")
    val amount: Double?,
    @Json(name = "date")
    val date: String?,
    @Json(name = "variable_symbol")
    val variableSymbol: String?,
    @Json(name = "state_text")
    val stateText: String?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeValue(amount)
        out.writeString(date)
        out.writeString(variableSymbol)
        out.writeString(stateText)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EshopPayment> = object : Parcelable.Creator<EshopPayment> {
            override fun createFromParcel(parcel: Parcel) = EshopPayment(
                parcel.readString(),
                parcel.readValue(Double::class.java.classLoader) as? Double,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )

            override fun newArray(size: Int) = arrayOfNulls<EshopPayment>(size)
        }
    }
}

/** The state of an e-shop item (JSON "state"): its label, colour and icon. */
enum class EshopItemState(val text: String?, val color: Int?, private val iconUrl: String?) {
    @Json(name = "paid")
    PAID("Zaplaceno", Color.parseColor("#4CAF50"), "assets://ok"),
    @Json(name = "unpaid")
    UNPAID("Nezaplaceno", Color.parseColor("#F44336"), "assets://penize"),
    @Json(name = "partially_paid")
    PARTIALLY_PAID("Částečně zaplaceno", Color.parseColor("#FF9800"), "assets://penize"),
    @Json(name = "overpaid")
    OVERPAID("Přeplaceno", Color.parseColor("#2196F3"), "assets://penize");

    fun getIconUrl(): String? = iconUrl
}

/** The reply to buy / pay: the payment gateway page to open. */
data class EshopBuyRes(val data: EshopBuyData? = null)

data class EshopBuyData(val url: String? = null)

/** The NIA registration of this device. */
data class NiaRegisterRes(
    val id: String? = null,
    val publicKey: String? = null
)

/** The e-shop token of a NIA-identified user, with the user's data. */
data class EshopTokenRes(
    val token: String? = null,
    val user: User? = null
) {
    data class User(
        val name: String? = null,
        val email: String? = null,
        /** "yyyy-MM-dd" */
        val dateOfBirth: String? = null,
        val address: Address? = null
    )

    data class Address(
        val thoroughfare: String? = null,
        val area: String? = null,
        val locatorDesignator: String? = null,
        val postName: String? = null,
        @Json(name = "post_code")
        val post_code: String? = null
    )
}

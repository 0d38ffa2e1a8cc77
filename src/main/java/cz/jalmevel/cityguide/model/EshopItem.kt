/*
 * Holds one shop item read from JSON by Moshi, with the annotated snake_case keys mapped onto the
 * properties. It is also Parcelable, so it can be passed between Android components. writeToParcel
 * writes the fields in a fixed order, and Creator.createFromParcel reads them back in exactly that
 * order through the constructor. Adding, removing or reordering a field therefore requires
 * changing both methods together.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Eshop item.
 */
@JsonClass(generateAdapter = true)
data class EshopItem(
    @Json(name = "account_number")
    var accountNumber: String?,
    @Json(name = "category")
    var category: EshopCategory?,
    @Json(name = "claim_type")
    var claimType: Int?,
    @Json(name = "constant_symbol")
    var constantSymbol: String?,
    @Json(name = "description")
    var description: String?,
    @Json(name = "icon_url")
    var iconUrl: String?,
    @Json(name = "id")
    var id: String?,
    @Json(name = "name")
    var name: String?,
    @Json(name = "payment")
    var payment: Int?,
    @Json(name = "price")
    var price: Double?,
    @Json(name = "saldo")
    var saldo: Double?,
    @Json(name = "total_saldo")
    var total_saldo: Double?,
    @Json(name = "specific_symbol")
    var specificSymbol: String?,
    @Json(name = "variable_symbol")
    var variableSymbol: String?,
    @Json(name = "payments")
    val payments: MutableList<EshopPayment>?,
    @Json(name = "state_text")
    var stateText: String?,
    @Json(name = "state")
    var state: EshopItemState?,
    @Json(name = "url")
    var url: String?
) : Parcelable {

    /**
     * Describe contents.
     */
    override fun describeContents(): Int {
        // Returns 0 because no special contents, such as file descriptors, are declared.
        return 0
    }

    /**
     * Write to parcel.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        // Strings are written without a flag, because writeString accepts null and readString
        // returns it again.
        out.writeString(accountNumber)
        // A nullable non-string value is preceded by a flag: 0 means null and nothing follows,
        // while 1 means the value follows. The reader tests readInt() == 0 before reading the
        // value.
        if (category == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The category writes its own fields inline at this position, and
            // EshopCategory.CREATOR reads them back from the same position.
            category!!.writeToParcel(out, flags)
        }
        if (claimType == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // For example, claimType 3 writes the ints 1 and 3, while null writes only 0, so the
            // reader consumes a single int.
            out.writeInt(claimType!!)
        }
        out.writeString(constantSymbol)
        out.writeString(description)
        out.writeString(iconUrl)
        out.writeString(id)
        out.writeString(name)
        if (payment == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(payment!!)
        }
        if (price == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // Doubles use the same flag scheme as the ints above.
            out.writeDouble(price!!)
        }
        if (saldo == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeDouble(saldo!!)
        }
        if (total_saldo == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeDouble(total_saldo!!)
        }
        out.writeString(specificSymbol)
        out.writeString(variableSymbol)
        if (payments == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The size is written before the elements so the reader's repeat loop knows how many
            // to read. An empty list writes 1 then 0 and is read back as an empty list, not null.
            out.writeInt(payments!!.size)
            payments!!.forEach {
                it.writeToParcel(out, flags)
            }
        }
        out.writeString(stateText)
        if (state == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The enum is stored by its constant name, and valueOf throws if the name matches no
            // constant.
            out.writeString(state!!.name)
        }
        // This is the last field and must stay the last value read in createFromParcel.
        out.writeString(url)
    }

    /**
     * Reader class.
     */
    class Creator : Parcelable.Creator<EshopItem> {

        /**
         * Create from parcel.
         */
        override fun createFromParcel(parcel: Parcel) = EshopItem(
            parcel.readString(),
            if (parcel.readInt() == 0) null else EshopCategory.CREATOR.createFromParcel(parcel),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readDouble(),
            if (parcel.readInt() == 0) null else parcel.readDouble(),
            if (parcel.readInt() == 0) null else parcel.readDouble(),
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else mutableListOf<EshopPayment>().apply {
                // Reads the element count, then appends each payment in the order it was written.
                repeat(parcel.readInt()) {
                    EshopPayment.CREATOR.createFromParcel(parcel).apply {
                        add(this)
                    }
                }
            },
            parcel.readString(),
            if (parcel.readInt() == 0) null else EshopItemState.valueOf(parcel.readString()!!),
            parcel.readString()
        )

        /**
         * Create new array.
         */
        override fun newArray(size: Int): Array<EshopItem?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        /**
         * Parceler.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<EshopItem> = Creator()
    }
}

package cz.jalmevel.cityguide.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * A marketplace (MPP) item: created, edited and listed through the marketplace API. A null id is
 * an item not sent yet.
 */
class MPItem(
    var id: Long? = null,
    var parent: MpParent? = null,
    var title: String? = null,
    var text: String? = null,
    var textHtml: String? = null,
    var iconUrl: String? = null,
    var thumbnailUrl: String? = null,
    var location: Location? = null,
    var categories: List<String>? = null,
    var price: Double? = null,
    var images: List<MpFile>? = null,
    var attachments: List<MpFile>? = null,
    var contacts: List<MpContact>? = null
) : Parcelable, Serializable {
    override fun describeContents() = 0
    override fun writeToParcel(out: Parcel, flags: Int) = writeJsonToParcel(this, MPItem::class.java, out)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MPItem> = jsonParcelCreator()
    }
}

/** The section (by its slug) an item belongs to. */
data class MpParent(val slug: String) : Serializable

/** A photo or file of an item: url when stored, base64 when being sent. */
data class MpFile(
    val id: Long? = null,
    val url: String? = null,
    val name: String? = null,
    val base64: String? = null
) : Serializable

/** A contact of an item (also shown as a business card). */
data class MpContact(
    val emails: List<String>? = null,
    val name: String? = null,
    val phones: List<String>? = null,
    val description: String? = null,
    val thumbnailUrl: String? = null,
    val location: Location? = null,
    val webLinks: List<String>? = null
) : Serializable

/** A position with its place name. */
data class Location(
    val longitude: Double? = null,
    val latitude: Double? = null,
    val place: String? = null
) : Serializable

/** The reply to a create or edit: errorCode null means done. */
class MPItemResponse(
    val errorCode: Int? = null,
    val message: String? = null,
    val item: MPItem? = null
)

/** The fields an item form of a section can have. */
enum class MPParamsType {
    TITLE, DESCRIPTION, CATEGORIES, PRICE, WHERE, GALLERY, GPX_FILE, CONTACTS
}

/** Which fields a section's item form shows, and which of them are required. */
class BasicConf(
    val availableParams: List<MPParamsType>? = null,
    val requiredParams: List<MPParamsType>? = null
) : Parcelable, Serializable {
    fun isParamRequired(param: MPParamsType): Boolean = requiredParams?.contains(param) == true

    override fun describeContents() = 0
    override fun writeToParcel(out: Parcel, flags: Int) = writeJsonToParcel(this, BasicConf::class.java, out)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BasicConf> = jsonParcelCreator()
    }
}

/** The categories a section's items can have (main categories with sub-categories). */
class FilterConf(
    val categories: List<Cat>? = null
) : Parcelable, Serializable {
    class Cat(val main: Sub? = null, val subCategories: List<Sub>? = null) : Serializable

    class Sub(val id: String? = null, val name: String? = null, var checked: Boolean = false) : Serializable

    override fun describeContents() = 0
    override fun writeToParcel(out: Parcel, flags: Int) = writeJsonToParcel(this, FilterConf::class.java, out)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FilterConf> = jsonParcelCreator()
    }
}

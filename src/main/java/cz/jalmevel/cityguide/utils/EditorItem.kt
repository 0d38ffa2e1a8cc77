/*
 * Converts an editable listing between its flat field form and the attribute-list form carried by
 * EditorItemRequestContainer and EditorItemWithAttributes. toEditorItemRequestContainer turns
 * photos, attachments, category, contacts, payment, SMS and sell status into AttrEditor entries.
 * fromEditorItemWithAttributesRes reads them back by attribute type. The companion also builds
 * display labels from the approval and sell state. endDate is never sent or restored, and creator,
 * id, approved_at and subtitle are only read back, so these fields do not survive a round trip
 * through the request.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.preparator.AttrEditor
import cz.jalmevel.cityguide.preparator.EditorItemRequestContainer
import cz.jalmevel.cityguide.preparator.EditorItemWithAttributes
import cz.jalmevel.cityguide.preparator.FileObj
import java.io.Serializable

/**
 * photos is the only var property, so the photo list can be replaced on an existing instance while
 * every other field stays fixed; Serializable lets the whole item be passed as one value.
 */
data class EditorItem(
    val type: ItemType,
    val title: String,
    val description: String? = null,
    val latitude: Float? = null,
    val longitude: Float? = null,
    val place: String? = null,
    val category: String? = null,
    val email: String? = null,
    val phone: String? = null,
    var photos: List<AttachmentBase64> = listOf(),
    val attachments: List<AttachmentBase64> = listOf(),
    val paymentInfo: PaymentInfo? = null,
    val smsInfo: SMSInfo? = null,
    val endDate: String? = null,
    val creator: String? = null,
    val id: Int? = null,
    val sellStatus: SellStatus? = null,
    val approved_at: String? = null,
    val subtitle: String? = null,
) : Serializable {

    /**
     * Attributes are appended in a fixed order: photos, attachments, tag, email, phone, QR code,
     * SMS payment, sell status. oneSignalId is copied straight into oneSignalID.
     */
    fun toEditorItemRequestContainer(oneSignalId: String): EditorItemRequestContainer {

        val attrs: MutableList<AttrEditor> = mutableListOf()
        // A photo with a null or blank name gets a 1-based fallback, so an unnamed third photo
        // becomes "Obrázek č.3". The same name is used as both the attribute value and the file
        // name, and the item's id, url and base64 data are carried over.
        photos.forEachIndexed { i, item ->
            val fileName = if (item.name.isNullOrBlank()) {
                "Obrázek č." + (i+1)
            } else {
                // The isNullOrBlank check above lets item.name be used here as a non-null String.
                item.name
            }

            attrs.add(
                AttrEditor(
                    id = item.id,
                    value = fileName,
                    attribute_type = AttributeType.ONLINE_IMAGE.value,
                    file = FileObj(
                        url = item.url,
                        name = fileName,
                        base64data = item.data
                    )
                )
            )
        }

        // The attachment index starts again at zero, so the first unnamed attachment is "Příloha
        // č.1" no matter how many photos come before it.
        attachments.forEachIndexed { i, item ->
            val fileName = if (item.name.isNullOrBlank()) {
                "Příloha č." + (i+1)
            } else {
                item.name
            }

            attrs.add(
                AttrEditor(
                    id = item.id,
                    value = fileName,
                    attribute_type = AttributeType.ATTACHMENT_PDF.value,
                    file = FileObj(
                        url = item.url,
                        name = fileName,
                        base64data = item.data
                    )
                )
            )
        }

        // A null or blank category adds no TAG attribute, so reading the item back gives category
        // as null.
        if (!category.isNullOrBlank()) {
            attrs.add(
                AttrEditor(
                    attribute_type = AttributeType.TAG.value,
                    value = category,
                )
            )
        }

        // The address goes into both value and key. Phone below does the same.
        if (!email.isNullOrBlank()) {
            attrs.add(
                AttrEditor(
                    attribute_type = AttributeType.CONTACT_EMAIL.value,
                    value = email,
                    key = email
                )
            )
        }

        if (!phone.isNullOrBlank()) {
            attrs.add(
                AttrEditor(
                    attribute_type = AttributeType.CONTACT_PHONE.value,
                    value = phone,
                    key = phone
                )
            )
        }

        // The QR_CODE attribute is added only when paymentInfo exists and its toJson result is
        // non-null. SMS payment below follows the same rule.
        paymentInfo?.toJson()?.let {
            attrs.add(
                AttrEditor(
                    attribute_type = AttributeType.QR_CODE.value,
                    value = it,
                )
            )
        }

        smsInfo?.toJson()?.let {
            attrs.add(
                AttrEditor(
                    attribute_type = AttributeType.SMS_PAYMENT.value,
                    value = it,
                )
            )
        }

        // The sell status is stored as its numeric value in text form, which
        // extractSellStatusFromValue parses back.
        sellStatus?.let {
            attrs.add(
                AttrEditor(
                    attribute_type = AttributeType.SELL_STATUS.value,
                    value = it.value.toString(),
                )
            )
        }

        return EditorItemRequestContainer(
            EditorItemWithAttributes(
                type = type.value,
                title = title,
                description = description,
                latitude = latitude,
                longitude = longitude,
                place = place,
                oneSignalID = oneSignalId,
                attributes = attrs
            )
        )
    }

    companion object {

        /**
         * A view_type that matches no ItemType gives ItemType.NONE. When the attribute list is
         * null, every attribute-based field comes back as null or as an empty list.
         */
        fun fromEditorItemWithAttributesRes(orig: EditorItemWithAttributes): EditorItem {

            return EditorItem(
                type = ItemType.values().firstOrNull { itemType -> itemType.value == orig.view_type } ?: ItemType.NONE,
                title = orig.title,
                description = orig.description,
                latitude = orig.latitude,
                longitude = orig.longitude,
                place = orig.place,
                category = extractFirstAttrValueString(orig.attributes, AttributeType.TAG),
                email = extractFirstAttrValueString(orig.attributes, AttributeType.CONTACT_EMAIL),
                phone = extractFirstAttrValueString(orig.attributes, AttributeType.CONTACT_PHONE),
                photos = extractImages(orig.attributes),
                attachments = extractAttachments(orig.attributes),
                paymentInfo = extractPaymentFromValue(orig.attributes),
                smsInfo = extractSmsInfoFromValue(orig.attributes),
                creator = orig.creator,
                id = orig.id,
                sellStatus = extractSellStatusFromValue(orig.attributes),
                approved_at = orig.approved_at,
                subtitle = orig.subtitle
            )
        }

        /**
         * Only the first attribute of the given type is used. A null list or no match gives null.
         */
        private fun extractFirstAttrValueString(attrs: List<AttrEditor>?, type: AttributeType): String? {
            return attrs?.firstOrNull { it.attribute_type == type.value }?.value
        }

        private fun extractSmsInfoFromValue(attrs: List<AttrEditor>?): SMSInfo? {
            // SMSInfo.fromJson is called only when the matching attribute has a non-null value.
            return attrs?.firstOrNull { it.attribute_type == AttributeType.SMS_PAYMENT.value }?.value?.let {
                SMSInfo.fromJson(it)
            }
        }

        private fun extractPaymentFromValue(attrs: List<AttrEditor>?): PaymentInfo? {
            // PaymentInfo.fromJson is called only when a QR_CODE attribute with a non-null value
            // exists.
            return attrs?.firstOrNull { it.attribute_type == AttributeType.QR_CODE.value }?.value?.let {
                PaymentInfo.fromJson(it)
            }
        }

        /**
         * Both ONLINE_IMAGE and SLIDER_IMAGE are read as photos. toEditorItemRequestContainer
         * writes every photo back as ONLINE_IMAGE, so a slider image changes type on a round trip.
         */
        private fun extractImages(attrs: List<AttrEditor>?) = extract(attrs, listOf(AttributeType.ONLINE_IMAGE, AttributeType.SLIDER_IMAGE))
        private fun extractAttachments(attrs: List<AttrEditor>?) = extract(attrs, listOf(AttributeType.ATTACHMENT_PDF))

        private fun extract(
            attrs: List<AttrEditor>?,
            types: List<AttributeType>
        ): List<AttachmentBase64> {

            val typesValues = types.map {
                it.value
            }

            // The filter keeps the server's order. Each result holds only id, file name and url
            // with data set to null, so only photos added locally carry base64 content into the
            // next request.
            return attrs?.filter {
                typesValues.contains(it.attribute_type)
            }?.map {
                AttachmentBase64(id = it.id, name = it.file?.name, data = null, url = it.file?.url)
            } ?: listOf()
        }

        private fun extractSellStatusFromValue(attrs: List<AttrEditor>?): SellStatus? {

            // A value that is not an integer gives null, and so does an integer that matches no
            // SellStatus value.
            val intValue = attrs?.firstOrNull { it.attribute_type == AttributeType.SELL_STATUS.value }?.value?.toIntOrNull()

            return if (intValue != null) {
                SellStatus.values().firstOrNull { it.value == intValue }
            } else {
                null
            }
        }

        fun getPublishStateString(item: EditorItem?): String {
            val published by lazy { "PUBLIKOVÁNO" }

            // The checks run in order. A null item gives "Neznámý stav", and an item with no
            // approved_at gives "NEPUBLIKOVÁNO" whatever its sell status. For example, an approved
            // NABIDKA marked SOLD gives "Ukončeno", while an approved item of another type marked
            // SOLD falls back to "PUBLIKOVÁNO".
            return if (item == null) {
                "Neznámý stav"
            } else if (item.approved_at.isNullOrBlank()) {
                "NEPUBLIKOVÁNO"
            } else if (item.sellStatus == SellStatus.AVAILABLE) {
                getAvailableForType(item.type) ?: published
            } else if (item.sellStatus == SellStatus.SOLD) {
                getSoldForType(item.type) ?: published
            } else {
                published
            }
        }

        fun getSoldForType(itemType: ItemType?): String? {
            // Only these three types have a sold label. Any other type, including null, gives null
            // so that the caller uses its own default.
            return when(itemType) {
                ItemType.NABIDKA, ItemType.POPTAVKA, ItemType.DOBROVOLNICTVI -> "Ukončeno"
                else -> null
            }
        }

        fun getAvailableForType(itemType: ItemType?): String? {
            // This uses the same type set as getSoldForType, and returns null for any other type
            // or for null.
            return when(itemType) {
                ItemType.NABIDKA, ItemType.POPTAVKA, ItemType.DOBROVOLNICTVI -> "K dispozici"
                else -> null
            }
        }
    }
}

package cz.jalmevel.cityguide.preparator

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.EditorItem
import java.io.Serializable

/** A file of an online-editor attribute (photo, PDF): an uploaded one has url, a new one base64data. */
data class FileObj(
    var url: String? = null,
    var name: String? = null,
    var base64data: String? = null
) : Serializable

/** An attribute of an online-editor item; attribute_type is a constant.AttributeType value. */
data class AttrEditor(
    var id: Int? = null,
    var value: String? = null,
    var attribute_type: Int,
    var file: FileObj? = null,
    var key: String? = null
) : Serializable

/** An online-editor item as the editor API sends and receives it. */
data class EditorItemWithAttributes(
    var type: Int,
    var title: String,
    var description: String?,
    var latitude: Float?,
    var longitude: Float?,
    var place: String?,
    var oneSignalID: String,
    var attributes: List<AttrEditor>?,
    var view_type: Int = type,
    var creator: String? = null,
    var id: Int? = null,
    var approved_at: String? = null,
    var subtitle: String? = null
) : Serializable {

    /**
     * The item as the content screens show it: its attributes become item attributes, and the
     * original editor item and section are kept for editing and deleting from the detail.
     */
    fun toItemFull(section: SectionBrief): ItemFull? {
        val editorId = id ?: return null
        val item = ItemFull()
        item.guid = editorId.toLong()
        item.sectionGuid = section.guid
        item.title = title
        item.subtitle = subtitle
        item.text = description
        item.latitude = latitude
        item.longitude = longitude
        item.place = place
        item.attributes = attributes?.mapIndexed { index, a ->
            Attribute().apply {
                itemGuid = editorId.toLong()
                position = index
                type = a.attribute_type
                value = a.value
                text = a.file?.name
                url = a.file?.url
            }
        } ?: emptyList()
        item.originaEditorItem = EditorItem.fromEditorItemWithAttributesRes(this)
        item.parentSectionBrief = section
        return item
    }
}

data class EditorItemRequestContainer(var item: EditorItemWithAttributes) : Serializable

data class EditorItemsResponse(
    var errorCode: Int? = null,
    var message: String? = null,
    var items: List<EditorItemWithAttributes?>? = null
)

data class EditorSingleItemResponse(
    var errorCode: Int? = null,
    var message: String? = null,
    var item: EditorItemWithAttributes? = null
)

/** The reply to a delete: errorCode 200 means deleted. */
data class EditorErrorResponse(
    var errorCode: Int? = null,
    var message: String? = null
)

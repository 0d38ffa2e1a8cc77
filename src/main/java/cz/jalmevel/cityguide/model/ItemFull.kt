package cz.jalmevel.cityguide.model

import androidx.room.Ignore
import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.preparator.ItemDate
import cz.jalmevel.cityguide.utils.EditorItem

/**
 * An item with its attributes, contacts and dates (what the list and the detail show).
 */
class ItemFull : Item() {
    @Relation(parentColumn = "guid", entityColumn = "itemGuid")
    var attributes: List<Attribute> = emptyList()

    @Relation(parentColumn = "guid", entityColumn = "itemGuid")
    var contacts: List<Contact> = emptyList()

    @Relation(parentColumn = "guid", entityColumn = "itemGuid")
    var dates: List<ItemDate> = emptyList()

    /** Metres from the user's position, set when a list is sorted by distance. */
    @Ignore
    var distance: Float? = null

    /** For an online-editor item: the editor item it was made from, and its section. */
    @Ignore
    var originaEditorItem: EditorItem? = null

    @Ignore
    var parentSectionBrief: SectionBrief? = null
}

package cz.jalmevel.cityguide.model

import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Item

/**
 * A section with its controls and its items (what a section list shows).
 */
class SectionFull : SectionBrief() {
    @Relation(parentColumn = "guid", entityColumn = "sectionGuid", entity = Item::class)
    var items: List<ItemFull> = emptyList()

    /** Takes over the columns, controls and items of another section. */
    fun updateFrom(other: SectionFull) {
        copySectionFrom(other)
        items = other.items
    }

    companion object {
        /** A section with the brief's columns and controls and no items yet. */
        fun fromBrief(brief: SectionBrief): SectionFull = SectionFull().apply { copySectionFrom(brief) }
    }
}

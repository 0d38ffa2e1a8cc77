package cz.jalmevel.cityguide.model

import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.preparator.Section

/**
 * A section with its controls (what opens a section screen).
 */
open class SectionBrief : Section(), Cloneable {
    @Relation(parentColumn = "guid", entityColumn = "sectionGuid", entity = Control::class)
    var controls: List<ControlFull> = emptyList()

    /** A shallow copy: changing its fields leaves this section as it is. */
    public override fun clone(): SectionBrief = super.clone() as SectionBrief

    /** Takes over every column and the controls of another section. */
    fun copySectionFrom(other: SectionBrief) {
        guid = other.guid
        sectionSection = other.sectionSection
        type = other.type
        position = other.position
        title = other.title
        subtitle = other.subtitle
        url = other.url
        iconUrl = other.iconUrl
        thumbnailUrl = other.thumbnailUrl
        thumbnailPath = other.thumbnailPath
        color = other.color
        showOnDashboard = other.showOnDashboard
        showInTabbar = other.showInTabbar
        hidden = other.hidden
        controls = other.controls
    }
}

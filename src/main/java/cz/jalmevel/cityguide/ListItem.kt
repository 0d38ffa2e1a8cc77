package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull

/**
 * One row of a section list: an item, a sub-section, or a header section with its rows
 * (children). parent is the section the row is listed under.
 */
class ListItem private constructor(
    val item: ItemFull?,
    val section: SectionFull?,
    val children: List<ListItem>?,
    val parent: SectionFull?
) {
    constructor(item: ItemFull, parent: SectionFull?) : this(item, null, null, parent)

    constructor(section: SectionFull, parent: SectionFull?) : this(null, section, null, parent)

    constructor(section: SectionFull, children: List<ListItem>?, parent: SectionFull?) : this(null, section, children, parent)
}

package cz.jalmevel.cityguide.constant

/**
 * Type of a section (Section.type holds the value). A HEADER section groups its sub-sections
 * and items under one heading in the parent's list.
 */
enum class SectionType(val value: Int) {
    DEFAULT(0),
    HEADER(1)
}

/*
 * Maps the integer type of a section control to a constant, and turns a stored code back into one.
 */
package cz.jalmevel.cityguide.constant

/**
 * Type of a section control (Control.type holds the value).
 */
enum class ControlType(val value: Int) {
    SECTION_SLUG(1),
    UPDATE(2),
    FILTER(3),
    FROM_TO_FILTER(4),
    BUBBLE_COUNT(5),
    SEARCH(6),
    SWIPE_TO_DELETE(7),
    SORT(8),
    HEADER_SELECT(9),
    MAP_SWITCH(10),
    EMPTY_TEXT(11),
    INFO_DIALOG(12);

    companion object {
        /**
         * Returns null for a null code and for any code outside 1 to 12, so callers must handle an
         * unknown control type.
         */
        fun fromInt(value: Int?): ControlType? = values().firstOrNull { it.value == value }
    }
}

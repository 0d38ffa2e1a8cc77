package cz.jalmevel.cityguide.constant

/**
 * Type of a control option; for a SORT control it says how the list is sorted.
 */
enum class OptionType(val value: Int) {
    DEFAULT_SORT(0),
    ALPHABET_SORT(1),
    DATE_SORT(2),
    DISTANCE_SORT(3)
}

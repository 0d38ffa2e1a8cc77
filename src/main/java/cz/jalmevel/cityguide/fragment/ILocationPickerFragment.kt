package cz.jalmevel.cityguide.fragment

/**
 * Implemented by a form that opens LocationPickerFragment as its child: it gets the picked point
 * and is told when the picker has closed.
 */
interface ILocationPickerFragment {
    fun locationPicked(lat: Double?, lon: Double?)
    fun back()
}

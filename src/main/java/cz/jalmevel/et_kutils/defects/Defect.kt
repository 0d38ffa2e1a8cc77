package cz.jalmevel.et_kutils.defects

/**
 * A defect of the old ticketing: one the user reports (guid null until the server keeps it) or
 * one already reported (from the defects list). images holds photo urls, or local file paths of
 * photos picked for a new defect.
 */
class Defect {
    var guid: Long? = null
    var title: String? = null
    var description: String? = null
    var category: String? = null
    var email: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var address: String? = null
    var state: String? = null
    /** When it was reported, as the server sends it (shown as it is). */
    var date: String? = null
    var images: MutableList<String> = ArrayList()
    var comments: List<String>? = null
}

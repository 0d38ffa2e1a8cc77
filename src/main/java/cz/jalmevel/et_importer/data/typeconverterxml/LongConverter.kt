package cz.jalmevel.et_importer.data.typeconverterxml

/**
 * Turns XML attribute and element texts into Long values. The last text it was given is kept in
 * lastConverted, so an import error can show the value it failed on.
 */
object LongConverter {

    var lastConverted: String? = null

    /**
     * Blank text gives null; text that is no number throws NumberFormatException.
     */
    fun read(value: String?): Long? {
        lastConverted = value
        if (value.isNullOrBlank()) return null
        return value.trim().toLong()
    }
}

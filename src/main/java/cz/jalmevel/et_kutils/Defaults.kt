package cz.jalmevel.et_kutils

/**
 * Default paddings (px) of the library's widgets; the app sets them at start.
 */
object Defaults {
    var paddingLeft: Int = 0
    var paddingRight: Int = 0
    var paddingTop: Int = 0
    var paddingBottom: Int = 0
}

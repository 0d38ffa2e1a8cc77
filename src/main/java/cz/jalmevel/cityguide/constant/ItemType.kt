package cz.jalmevel.cityguide.constant

/**
 * Kind of an online-editor (marketplace) item; value is the view_type the editor API stores.
 */
enum class ItemType(val value: Int, val title: String?) {
    NONE(0, null),
    NABIDKA(1, "Nabídka"),
    POPTAVKA(2, "Poptávka"),
    DOBROVOLNICTVI(3, "Dobrovolnictví"),
    SBIRKA(4, "Sbírka")
}

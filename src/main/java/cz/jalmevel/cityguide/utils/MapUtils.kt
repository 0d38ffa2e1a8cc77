package cz.jalmevel.cityguide.utils

/** A kind of waste container (MAP_CONTAINER attribute codes). */
enum class ContainerType(val code: String, val title: String) {
    PAPIR("papir", "Papír"),
    PLAST("plast", "Plast"),
    SKLO("sklo", "Sklo"),
    BIO("bio", "Bioodpad"),
    KOVY("kovy", "Kovy"),
    KOMUNAL("komunal", "Směsný odpad"),
    TEXTIL("textil", "Textil"),
    ELEKTRO("elektro", "Elektroodpad"),
    OLEJ("olej", "Oleje")
}

object MapUtils {
    /** The container kinds named in a comma-separated value ("papir,plast"); unknown codes are left out. */
    fun getContainersTypeFromStringValue(value: String): List<ContainerType> =
        value.split(',', ';').map { it.trim().lowercase() }.mapNotNull { code ->
            ContainerType.values().firstOrNull { it.code == code }
        }
}

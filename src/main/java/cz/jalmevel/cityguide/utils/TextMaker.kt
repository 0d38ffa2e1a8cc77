package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.et_kutils.FormatterUtils

/** The second line of list rows. */
object TextMaker {
    /** The subtitle, else the place, else the first date. */
    fun subtitle(item: ItemFull): String =
        item.subtitle?.takeIf { it.isNotBlank() }
            ?: item.place?.takeIf { it.isNotBlank() }
            ?: item.dates.firstOrNull()?.let { CityguideDateUtils.getFormattedDate(it) }
            ?: ""

    /** The price and the place of a marketplace item. */
    fun subtitle(item: MPItem): String =
        listOfNotNull(item.price?.let { FormatterUtils.amountToString(it) }, item.location?.place?.takeIf { it.isNotBlank() })
            .joinToString(", ")
}

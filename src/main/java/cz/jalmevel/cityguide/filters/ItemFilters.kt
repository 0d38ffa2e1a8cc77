package cz.jalmevel.cityguide.filters

import android.location.Location
import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.constant.OptionType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.normalize
import org.joda.time.LocalDateTime
import java.util.Locale

/** The locale of searching and sorting texts. */
val LOCALE: Locale = Locale("cs", "CZ")

/** Keeps the items the filter tree lets through (all of them without a tree). */
fun filterItemsBy(tree: LiveData<FilterTree>?): (List<ItemFull?>) -> List<ItemFull?> = { items ->
    val filterTree = tree?.value
    if (filterTree == null) items else items.filter { filterTree.passes(it) }
}

private fun searchable(text: String?): String = normalize(text?.toLowerCase(LOCALE) ?: "") ?: ""

/** Keeps the items whose title, subtitle, place or text holds the text (lower case, no diacritics). */
fun searchItemsBy(normalizedLowerText: String): (List<ItemFull?>) -> List<ItemFull?> = { items ->
    items.filter { item ->
        item != null && listOf(item.title, item.subtitle, item.place, item.text).any {
            searchable(it).contains(normalizedLowerText)
        }
    }
}

/** Keeps the items with a date in the range (an open end when from or to is null). */
fun dateItemsBy(from: LocalDateTime?, to: LocalDateTime?): (List<ItemFull?>) -> List<ItemFull?> = { items ->
    items.filter { item ->
        item?.dates?.any { date ->
            val start = date.startDate ?: date.endDate ?: return@any false
            val end = date.endDate ?: start
            (to == null || !LocalDateTime(start).isAfter(to)) && (from == null || !LocalDateTime(end).isBefore(from))
        } == true
    }
}

/**
 * Sorts the items by the sort option type: by title, by the first date, by the distance from
 * position (when there is one), or keeps their order.
 */
internal fun sortItemsBy(sortType: Int?, position: Location?, mediator: ListItemMediatorLiveData): (List<ItemFull?>) -> List<ItemFull?> = { items ->
    when (sortType) {
        OptionType.ALPHABET_SORT.value -> items.sortedBy { searchable(it?.title) }
        OptionType.DATE_SORT.value -> items.sortedBy { it?.dates?.mapNotNull { d -> d.startDate }?.minOrNull()?.time ?: Long.MAX_VALUE }
        OptionType.DISTANCE_SORT.value -> if (position == null) items else {
            with(mediator) { items.calculateDistances(position) }
            items.sortedBy { it?.distance ?: Float.MAX_VALUE }
        }
        else -> items
    }
}

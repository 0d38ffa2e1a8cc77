package cz.jalmevel.cityguide.filters

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.widget.ChipsWidget

/**
 * The filter of a section list: the items' TAG attributes grouped by their text (the group name;
 * "Kategorie" when empty), each value checked or not. An item passes when, in every group with a
 * checked value, it has one of the checked values.
 */
class FilterTree(val groups: List<FilterGroup>) {

    class FilterGroup(val title: String, val values: List<FilterValue>)

    class FilterValue(val name: String, var checked: Boolean = false)

    /** Opens the filter screen (set by the list that shows the chips). */
    var showFilterDialog: (() -> Unit)? = null

    /** Opens the date range filter screen. */
    var showFilterFromToDialog: (() -> Unit)? = null

    /** The checked values by group, only groups with a checked value. */
    val activeFiltersGrouped: Map<String, List<String>>
        get() = groups.associate { group -> group.title to group.values.filter { it.checked }.map { it.name } }
            .filterValues { it.isNotEmpty() }

    fun noFiltered(): Boolean = activeFiltersGrouped.isEmpty()

    fun passes(item: ItemFull?): Boolean {
        item ?: return false
        val tags = tagsOf(item)
        return activeFiltersGrouped.all { (group, values) ->
            values.any { tags.contains(group to it) }
        }
    }

    /** Shows the checked values as chips; a tap on them opens the filter screen. */
    fun renderToChips(chipsWidget: ChipsWidget?): ChipsWidget? {
        val widget = chipsWidget ?: ChipsWidget()
        widget.chips = activeFiltersGrouped.values.flatten()
        widget.onChipsClick = showFilterDialog
        return widget
    }

    companion object {
        const val DEFAULT_GROUP = "Kategorie"

        private fun tagsOf(item: ItemFull): Set<Pair<String, String>> =
            item.attributes.filter { it.type == AttributeType.TAG.value && !it.value.isNullOrBlank() }
                .map { (it.text?.takeIf { t -> t.isNotBlank() } ?: DEFAULT_GROUP) to it.value!! }
                .toSet()

        /** The tree of the sections' items; values checked in the previous tree stay checked. */
        fun from(sections: List<SectionFull>, previous: FilterTree? = null): FilterTree {
            val tags = sections.flatMap { it.items }.flatMap { tagsOf(it) }
            val groups = tags.groupBy({ it.first }, { it.second }).map { (title, names) ->
                FilterGroup(title, names.distinct().sorted().map { name ->
                    FilterValue(name, previous?.activeFiltersGrouped?.get(title)?.contains(name) == true)
                })
            }
            return FilterTree(groups).also {
                it.showFilterDialog = previous?.showFilterDialog
                it.showFilterFromToDialog = previous?.showFilterFromToDialog
            }
        }
    }
}

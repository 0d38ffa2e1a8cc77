package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.filters.FilterTree
import cz.jalmevel.cityguide.filters.ListItemMediatorLiveData
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import java.util.Calendar
import java.util.Date

/**
 * A section list: the section with its sub-sections (by sectionGuid) and what the user filters by
 * (search text, date range, header sections, sort, filter tree).
 */
class SectionViewModel : ViewModel() {

    val sectionGuid = MutableLiveData<Long>()

    val sections: LiveData<List<SectionFull>> = Transformations.switchMap(sectionGuid) { guid ->
        App.database.sectionDao().loadFullWithChildren(guid)
    }

    /** Sections loaded from elsewhere than the content database (the online editor). */
    val sectionsLoaded = MutableLiveData<List<SectionFull>>()

    val limitedSectionGuids = MutableLiveData<MutableList<Long>?>()

    val searchText = MutableLiveData("")

    val filterFromTo = MutableLiveData<Boolean>()

    val dateFrom = MutableLiveData<Calendar>()

    val dateTo = MutableLiveData<Calendar>()

    val sortType = MutableLiveData<Int>()

    /** The filter of the listed items: rebuilt from them (checked values kept); the filter screen sets it. */
    val filterTree = MediatorLiveData<FilterTree>()

    private var filtered: LiveData<List<SectionFull>?>? = null

    /**
     * src filtered by what the section's controls allow (search, date range, header select,
     * filter); made once per view model.
     */
    @Suppress("UNCHECKED_CAST")
    fun filteredSecEag(types: Set<ControlType>, src: LiveData<List<SectionFull>>): LiveData<List<SectionFull>?>? {
        if (filtered == null && types.contains(ControlType.FILTER)) {
            filterTree.addSource(src) { filterTree.value = FilterTree.from(it, filterTree.value) }
        }
        return filtered ?: ListItemMediatorLiveData(
            src,
            if (types.contains(ControlType.SEARCH)) searchText else null,
            if (types.contains(ControlType.FROM_TO_FILTER)) dateFrom else null,
            if (types.contains(ControlType.FROM_TO_FILTER)) dateTo else null,
            if (types.contains(ControlType.HEADER_SELECT)) limitedSectionGuids as LiveData<List<Long>> else null,
            sortType,
            if (types.contains(ControlType.FILTER)) filterTree else null
        ).filtered.also { filtered = it }
    }
}

/**
 * Leaves out hidden sections, and in the others the hidden items and the items whose dates are
 * all over.
 */
fun sectionignoreHiddenAndPassed(list: List<SectionFull?>): List<SectionFull?> {
    val now = Date()
    val shown = list.filter { it?.hidden != true }
    shown.forEach { section ->
        section?.items = section?.items?.filter { item -> item?.hidden != true && !isPassed(item, now) } ?: emptyList()
    }
    return shown
}

private fun isPassed(item: ItemFull?, now: Date): Boolean {
    val dates = item?.dates ?: return false
    return dates.isNotEmpty() && dates.all { it.endDate?.before(now) == true }
}

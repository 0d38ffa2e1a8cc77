/*
 * Combines a list of sections with an optional filter tree, search text, date range and
 * header-guid limit into one filtered and sorted list, published on result. Reading filtered
 * registers each non-null source on result, and each change calls combineAll. combineAll copies
 * the sections, passes them through sectionignoreHiddenAndPassed, applies each active filter
 * through procesSectionPojo and then sorts. A sort change re-sorts the current result without
 * filtering again. Choosing distance sort subscribes to the location source until one position
 * arrives.
 */
package cz.jalmevel.cityguide.filters

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import cz.jalmevel.cityguide.constant.OptionType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.LiveDataRepository
import cz.jalmevel.cityguide.viewModel.sectionignoreHiddenAndPassed
import cz.jalmevel.et_kutils.normalize
import java.util.Calendar
import org.joda.time.LocalDateTime

internal class ListItemMediatorLiveData(
        private val orig: LiveData<List<SectionFull>>,
        val searchText: LiveData<String>?,
        private val dateFrom: LiveData<Calendar>?,
        private val dateTo: LiveData<Calendar>?,
        private val limitedHeaderSectionGuids: LiveData<List<Long>>?,
        private val sortType: LiveData<Int>,
        private val filterTree: LiveData<FilterTree>? = null)
    : MediatorLiveData<List<SectionFull>?>() {

    /**
     * Receives every computed list. performSort reads its current value when no list is passed.
     */
    val result = MediatorLiveData<List<SectionFull>?>()

    /**
     * Registers all sources on the result; any change recomputes the filtered list.
     */
    val filtered: LiveData<List<SectionFull>?>
        get() {
            // Each lambda passes only the source that changed. The other parameters fall back to
            // the fields, so combineAll always sees every source.
            result.addSource(orig) { combineAll(orig = orig) }
            if (filterTree != null) {
                result.addSource(filterTree) { combineAll(filterTree = filterTree) }
            }
            if (searchText != null) {
                result.addSource(searchText) { combineAll(searchText = searchText) }
            }
            if (dateFrom != null) {
                result.addSource(dateFrom) { combineAll(dateFrom = dateFrom) }
            }
            if (limitedHeaderSectionGuids != null) {
                result.addSource(limitedHeaderSectionGuids) { combineAll(limitedHeaderSectionGuids = limitedHeaderSectionGuids) }
            }
            if (dateTo != null) {
                result.addSource(dateTo) { combineAll(dateTo = dateTo) }
            }
            // Re-sorts whatever result already holds. Filters are not applied again here.
            result.addSource(sortType) { sort ->
                handleObserveLocation(sort)
                result.value = performSort(sortType.value)
            }
            return result
        }

    private fun combineAll(orig: LiveData<List<SectionFull>> = this.orig,
                           searchText: LiveData<String>? = this.searchText,
                           dateFrom: LiveData<Calendar>? = this.dateFrom,
                           dateTo: LiveData<Calendar>? = this.dateTo,
                           limitedHeaderSectionGuids: LiveData<List<Long>>? = this.limitedHeaderSectionGuids,
                           sortType: LiveData<Int> = this.sortType,
                           filterTree: LiveData<FilterTree>? = this.filterTree) {
        // orig must have a value, and so must filterTree and searchText when they exist. Otherwise
        // result becomes null. Date and guid sources with null values simply skip their step.
        if (orig.value != null
                && (filterTree == null || filterTree.value != null)
                && (searchText == null || searchText.value != null)) {
            // procesSectionPojo reassigns section.items, so sections and their item lists are
            // copied to keep orig's lists unchanged. The ItemFull objects themselves are still
            // shared.
            val copyOfOrig = ArrayList<SectionFull>()
            orig.value?.let {
                for (sec in it) {
                    val full = SectionFull()
                    full.updateFrom(sec)
                    full.guid = sec.guid
                    full.controls = sec.controls
                    val list = ArrayList<ItemFull>()
                    list.addAll(sec.items)
                    full.items = list
                    copyOfOrig.add(full)
                }
            }

            var newOrigList: List<SectionFull?> = copyOfOrig

            newOrigList = sectionignoreHiddenAndPassed(newOrigList)

            val tempLimitedHeaderSectionGuids = limitedHeaderSectionGuids?.value
            // A null or empty guid list means no limit. Otherwise only header sections whose guid
            // is listed remain, and every non-header section is removed.
            if (!tempLimitedHeaderSectionGuids.isNullOrEmpty()) {
                newOrigList = newOrigList.filter { section ->
                    section?.type == SectionType.HEADER.value && tempLimitedHeaderSectionGuids.contains(section.guid)
                }
            }

            //Filtrování
            if (filterTree?.value?.noFiltered() == false) {
                newOrigList = procesSectionPojo(newOrigList, filterItemsBy(filterTree))
            }

            //Fulltext
            if (searchText?.value?.isNotBlank() == true) {
                // The query is lowercased with LOCALE and then normalized. A null at either step
                // becomes an empty string.
                val si = normalize(searchText.value?.toLowerCase(LOCALE) ?: "") ?: ""
                newOrigList = procesSectionPojo(newOrigList, searchItemsBy(si))
            }

            //Datum od/do
            if (dateFrom?.value != null || dateTo?.value != null) {
                // A missing bound reaches dateItemsBy as null.
                val from = dateFrom?.value?.let { LocalDateTime.fromCalendarFields(it) }
                val to = dateTo?.value?.let { LocalDateTime.fromCalendarFields(it) }
                newOrigList = procesSectionPojo(newOrigList, dateItemsBy(from, to))
            }

            result.value = performSort(sortType.value, newOrigList)
        } else {
            result.value = null
        }

    }


    /**
     * Non-header sections, including null entries, are always kept with their filtered items. A
     * header is kept if any of its items survive, or if some section in origList has
     * sectionSection equal to its guid. For example, header 5 with no matching items stays as long
     * as a section with sectionSection 5 exists.
     */
    private fun procesSectionPojo(origList: List<SectionFull?>, predicateItems:
    (List<ItemFull?>) -> List<ItemFull?>): List<SectionFull?> {
        val filteredList = ArrayList<SectionFull?>()
        for (section in origList) {
            val filteredItems = predicateItems(section?.items ?: arrayListOf())
            if (section?.type != SectionType.HEADER.value
                    || (filteredItems.isNotEmpty() || origList.any { it?.sectionSection == section?.guid })) {
                section?.items = filteredItems.filterNotNull()
                filteredList.add(section)
            }
        }
        return filteredList
    }

    /**
     * Adding a source that is already registered with a different observer throws
     * IllegalArgumentException, which is ignored here. The first location emission re-sorts with
     * position.second and then unsubscribes. Any other sort type drops a pending location
     * subscription.
     */
    private fun handleObserveLocation(sortType: Int) {
        if (sortType == OptionType.DISTANCE_SORT.value) {
            try {
                result.addSource(LiveDataRepository.locationLiveData) { position ->
                    result.value = performSort(sortType, position = position.second)
                    result.removeSource(LiveDataRepository.locationLiveData)
                }
            } catch (e: IllegalArgumentException) {
                //ignore
            }
        } else {
            result.removeSource(LiveDataRepository.locationLiveData)
        }
    }

    /**
     * Stores each item's distance in metres from loc. Items missing a coordinate get
     * Float.MAX_VALUE.
     */
    fun List<ItemFull?>.calculateDistances(loc: Location) {
        for (item in this) {
            val lat = item?.latitude
            val lng = item?.longitude
            item?.distance = if (lat != null && lng != null) {
                val location = Location("Preparator")
                location.latitude = lat.toDouble()
                location.longitude = lng.toDouble()
                loc.distanceTo(location)
            } else {
                Float.MAX_VALUE
            }
        }
    }

    /**
     * A null list returns null. Null sections are dropped after sorting, and this object is handed
     * to sortItemsBy.
     */
    private fun performSort(sortType: Int?, list: List<SectionFull?>? = result.value,
                            position: Location? = null): List<SectionFull>? {
        return list?.let { procesSectionPojo(it, sortItemsBy(sortType, position, this)).filterNotNull() }
    }
}

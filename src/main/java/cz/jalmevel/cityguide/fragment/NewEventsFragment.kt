/*
 * Loads the section with its children from the database, flattens all their items into one list
 * ordered by release date, and splits it at the time the section was last read. New items go under
 * the events header and the rest under the section title. After each render the read time is moved
 * to now.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefsCache
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * The events of the section (and its sub-sections) newest first; the ones released since the
 * section was last opened come under their own header.
 */
class NewEventsFragment : SectionWidgetFragment() {

    override fun showData() {
        showLoading()
        // Read once, before observing, so later database emissions during this view's life still
        // split by this earlier time, even after setSectionReadNow below.
        val readAt = CityguidePrefsCache.sectionReadAt(section.guid)
        DB.sectionDao().loadFullWithChildren(section.guid).observe(viewLifecycleOwner, Observer { sections ->
            val listItems = sections.flatMap { s -> s.items.map { ListItem(it, s) } }
                .sortedByDescending { it.item?.releaseDate?.time ?: 0L }
            // after is strict, and null dates count as older. With readAt 10:00, an item from
            // 10:05 is fresh, while one from 9:00 or one with no date is older. Items without a
            // date sort last, as time 0.
            val (fresh, older) = listItems.partition { it.item?.releaseDate?.after(readAt) == true }
            val model = MyDynamicWidgetListModel()
            if (listItems.isEmpty()) {
                model.add(W.baseTextWidget(appContext.getString(R.string.new_events_empty)))
            }
            if (fresh.isNotEmpty()) {
                model.add(W.listHeaderWidget(appContext.getString(R.string.new_events_title), true))
                model.addAll(ListItemResolver.resolve(fresh, navigator, activity))
            }
            if (older.isNotEmpty()) {
                // The section-title header appears only to separate older items from fresh ones.
                if (fresh.isNotEmpty()) model.add(W.listHeaderWidget(section.title))
                model.addAll(ListItemResolver.resolve(older, navigator, activity))
            }
            w.adapter?.updateData(model)
            hideLoading()
            // Runs after drawing, so the next opening treats everything shown now as read.
            CityguidePrefsCache.setSectionReadNow(section.guid)
        })
    }

    companion object {
        fun newInstance(data: SectionBrief): NewEventsFragment {
            return NewEventsFragment().apply {
                arguments = Bundle().apply { putSerializable(BUNDLE_KEY_SECTION, data) }
            }
        }
    }
}

/*
 * Builds a date-sorted street list from the database. showData observes the section with its child
 * sections, pairs each item with the section that holds it, keeps the items that still have a
 * coming date (nextDate), sorts them by that date and shows the date as each row's subtitle. The
 * observer fires again on every change in the data and rebuilds the whole model. newInstance puts
 * the section into the arguments under BUNDLE_KEY_SECTION.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Street (block) cleaning: the streets of the section with their coming cleaning dates, the
 * soonest first; streets whose dates are all past are left out. A row opens the street's detail.
 */
class BlockCleaningFragment : SectionWidgetFragment() {

    override fun showData() {
        showLoading()
        DB.sectionDao().loadFullWithChildren(section.guid).observe(viewLifecycleOwner, Observer { sections ->
            val now = Date()
            // Each item keeps its owning section, because a row is built from both the item and
            // its section.
            val rows = sections.flatMap { s -> s.items.map { it to s } }
                .mapNotNull { (item, s) -> nextDate(item, now)?.let { Triple(item, s, it) } }
                .sortedBy { it.third }
            val model = MyDynamicWidgetListModel()
            if (rows.isEmpty()) {
                model.add(W.baseTextWidget(appContext.getString(R.string.no_content)))
            }
            rows.forEach { (item, s, date) ->
                model.add(W.listItemWidgetFromPojo(item, s, subtitle = format(date, item)) {
                    navigator?.navigateToDetail(item = item)
                })
            }
            w.adapter?.updateData(model)
            hideLoading()
        })
    }

    /**
     * A date counts while its end, or its start when it has no end, is after now. The earliest
     * start among those counts wins, so the result can lie in the past: for 8:00–12:00 today at
     * 10:00, the result is 8:00. An item with no such start gives null and is dropped.
     */
    private fun nextDate(item: ItemFull, now: Date): Date? =
        item.dates.filter { (it.endDate ?: it.startDate)?.after(now) == true }
            .mapNotNull { it.startDate }
            .minOrNull()

    private fun format(date: Date, item: ItemFull): String {
        // The pattern joins the date format with the HH:mm format in the device locale.
        val formatter = SimpleDateFormat(FormatterUtils.FMT_DSN_DD_MM_YYYY + " " + FormatterUtils.FMT_HH_MM, Locale.getDefault())
        val text = formatter.format(date)
        // The place is appended after a comma only when it is not blank, for example "…, Main
        // street".
        return if (item.place.isNullOrBlank()) text else "$text, ${item.place}"
    }

    companion object {
        fun newInstance(data: SectionBrief): BlockCleaningFragment {
            return BlockCleaningFragment().apply {
                arguments = Bundle().apply { putSerializable(BUNDLE_KEY_SECTION, data) }
            }
        }
    }
}

package cz.jalmevel.cityguide.fragment

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Edits the dashboard: each dashboard section can be hidden or shown again and moved up. The
 * choice is stored as CityguidePrefs' dashboard map (section guid to position, negative = hidden),
 * which DashboardFragment reads.
 */
class DashboardEditFragment : BaseDynamicWidgetFragmentV2() {

    companion object {
        fun newInstance(): DashboardEditFragment = DashboardEditFragment()
    }

    private var sections: List<SectionBrief> = emptyList()

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        sectionTitle = appContext.getString(R.string.edit_dashboard_title)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle)
    }

    override fun showData() {
        DB.sectionDao().loadDashboard().observe(viewLifecycleOwner, Observer { list ->
            sections = list ?: emptyList()
            showRows()
        })
    }

    /** Stored order first, then the sections the map does not know in the imported order. */
    private fun ordered(map: Map<Long, Int>): List<SectionBrief> =
        sections.sortedBy { Math.abs(map[it.guid] ?: Int.MAX_VALUE) }

    private fun showRows() {
        val map = CityguidePrefs.loadDashboardMap()
        val ordered = ordered(map)
        val model = MyDynamicWidgetListModel()
        ordered.forEachIndexed { index, section ->
            val hidden = (map[section.guid] ?: 0) < 0
            model.add(W.settingsTitleWidget(section.title ?: ""))
            model.add(W.roundedButton(if (hidden) "Zobrazit na úvodní obrazovce" else "Skrýt z úvodní obrazovky") {
                save(ordered, ordered.map { if (it.guid == section.guid) !hidden else isShown(map, it) })
            })
            if (index > 0) {
                model.add(W.roundedButton("Posunout výš") {
                    val moved = ordered.toMutableList()
                    moved.add(index - 1, moved.removeAt(index))
                    save(moved, moved.map { isShown(map, it) })
                })
            }
        }
        w.adapter?.updateData(model)
    }

    private fun isShown(map: Map<Long, Int>, section: SectionBrief) = (map[section.guid] ?: 0) >= 0

    /** Positions start at 1, so a hidden section's position can be stored negated. */
    private fun save(ordered: List<SectionBrief>, shown: List<Boolean>) {
        val map = HashMap<Long, Int>()
        ordered.forEachIndexed { i, section ->
            map[section.guid] = if (shown[i]) i + 1 else -(i + 1)
        }
        CityguidePrefs.saveDashboardMap(map)
        showRows()
    }
}

package cz.jalmevel.cityguide.fragment

import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.CityguidePrefsCache
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * The home screen: the imported sections marked for the dashboard as tiles in two columns (the
 * flavour's tile widget when the config has one). A tile opens its section; sections with the
 * BUBBLE_COUNT control show how many items came since the section was last opened.
 */
class DashboardFragment : BaseDynamicWidgetFragmentV2() {

    private val columns = 2

    private val bubbleSources = mutableListOf<LiveData<SectionFull>>()

    override val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {
        override fun initAdditional() {
            super.initAdditional()
            val rv = recyclerView ?: return
            rv.layoutManager = GridLayoutManager(rv.context, columns)
            // The tile layouts set no click handler of their own, so the tile's listener is put on
            // its row view whenever the row appears.
            rv.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {
                    val position = rv.getChildAdapterPosition(view)
                    val widget = adapter?.model?.getOrNull(position) ?: return
                    view.setOnClickListener(widget.onClickListener)
                }

                override fun onChildViewDetachedFromWindow(view: View) {
                }
            })
        }

        override fun loadData() {
            super.loadData()
            showData()
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        sectionTitle = appContext.getString(R.string.app_name)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle)
    }

    /**
     * The dashboard is the first back stack entry, so MainActivity would pop it and leave an empty
     * screen. While it is the only entry, Back asks to be pressed again and the second press
     * within 5 s leaves the app.
     */
    override fun onBackPressed(): Boolean {
        val mainActivity = activity as? MainActivity ?: return true
        if (mainActivity.supportFragmentManager.backStackEntryCount > 1) return true
        if (mainActivity.clickedOnce) {
            mainActivity.finish()
        } else {
            mainActivity.clickedOnce = true
            Toast.makeText(mainActivity, appContext.getString(R.string.press_again_to_leave), Toast.LENGTH_SHORT).show()
            view?.postDelayed({ mainActivity.clickedOnce = false }, 5000)
        }
        return false
    }

    override fun showData() {
        DB.sectionDao().loadDashboard().observe(viewLifecycleOwner, Observer { sections ->
            showTiles(order(sections ?: emptyList()))
        })
    }

    /**
     * The order the user chose in the dashboard editor (section guid to position; a negative
     * position hides the tile); sections it does not know keep the imported order after them.
     */
    private fun order(sections: List<SectionBrief>): List<SectionBrief> {
        val map = CityguidePrefs.loadDashboardMap()
        if (map.isEmpty()) return sections
        return sections.filter { (map[it.guid] ?: 0) >= 0 }
            .sortedBy { map[it.guid] ?: Int.MAX_VALUE }
    }

    private fun showTiles(sections: List<SectionBrief>) {
        val rv = w.recyclerView ?: return
        val tileWidth = (rv.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels) / columns
        val tint = appContext.getThemeColor(R.attr.primaryEtColor)
        val model = MyDynamicWidgetListModel()
        bubbleSources.forEach { it.removeObservers(viewLifecycleOwner) }
        bubbleSources.clear()
        sections.forEach { section ->
            val tile = c.getDashboardCustomWidget() ?: BasicDashboardWidget()
            tile.section = section
            tile.iconUrl = section.iconUrl
            tile.tint = tint
            tile.computedWidth = tileWidth
            tile.paddingLeftPx = 0
            tile.paddingRightPx = 0
            tile.paddingTopPx = 0
            tile.paddingBottomPx = 0
            tile.accessibilityContentDescription = section.title
            tile.setOnClickListener {
                CityguidePrefsCache.setSectionReadNow(section.guid)
                navigator?.navigate(section)
            }
            model.add(tile)
            if (section.controls.any { it.type == ControlType.BUBBLE_COUNT.value }) {
                observeBubble(tile)
            }
        }
        w.adapter?.updateData(model)
    }

    /**
     * Counts the section's items released after the section was last opened.
     */
    private fun observeBubble(tile: BasicDashboardWidget) {
        val source = DB.sectionDao().loadFullByGuid(tile.section.guid)
        bubbleSources.add(source)
        source.observe(viewLifecycleOwner, Observer { full ->
            val readAt = CityguidePrefs.getItemCountShowDate(tile.section.guid)
            val count = full?.items?.count { item -> item.releaseDate?.after(readAt) == true } ?: 0
            tile.bubbleCount = if (count > 0) count else null
            w.adapter?.updateWidget(tile)
        })
    }
}

/*
 * Keeps the loaded items and the query in two fields, and render builds the whole list again
 * whenever either changes. The search widget calls back on each text change, and the database
 * observer calls back on each new load. showData renders once straight away, showing just the
 * search field, before the items arrive.
 */
package cz.jalmevel.cityguide.fragment

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.normalize
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Full-text search over all imported items (title, subtitle, text, place), accents and case
 * ignored. A result opens the item's detail.
 */
class SearchListFragment : BaseDynamicWidgetFragmentV2() {

    private var items: List<ItemFull> = emptyList()
    private var query: String = ""
    /**
     * Lazy, so the same search widget heads every rebuilt model and keeps its text. sectionColor
     * is read only when the widget is first built.
     */
    private val searchWidget by lazy {
        W.searchWidget({ text ->
            query = text
            render()
        }, sectionColor)
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        sectionTitle = appContext.getString(R.string.search_title)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, showBack)
    }

    override fun showData() {
        render()
        // Tied to the view's lifecycle, so the observer stops with the view; a null result counts
        // as no items.
        DB.itemDao().loadAllFull().observe(viewLifecycleOwner, Observer {
            items = it ?: emptyList()
            render()
        })
    }

    private fun render() {
        val model = MyDynamicWidgetListModel()
        model.add(searchWidget)
        // A blank query gives an empty needle, and the list then holds only the search field, with
        // neither results nor the no-results text.
        val needle = normalize(query.trim())?.lowercase() ?: ""
        if (needle.isNotEmpty()) {
            // An item matches when any of its non-null fields contains the needle after the same
            // normalizing and lowercasing, so the needle "park" matches the title "City Park".
            val found = items.filter { item ->
                listOf(item.title, item.subtitle, item.text, item.place)
                    .any { field -> field != null && (normalize(field)?.lowercase()?.contains(needle) == true) }
            }
            if (found.isEmpty()) {
                model.add(W.baseTextWidget(appContext.getString(R.string.search_no_results)))
            } else {
                model.addAll(ListItemResolver.resolve(found.map { ListItem(it, null) }, navigator, activity))
            }
        }
        // The diff-based update lets rows that did not change between two renders stay as they
        // are.
        w.adapter?.updateDataUsingDiff(model)
    }
}

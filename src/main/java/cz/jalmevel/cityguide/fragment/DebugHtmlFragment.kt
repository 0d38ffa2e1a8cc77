/*
 * Reads every full item from the database and keeps the ones whose HTML text is not blank. For
 * each one it adds a header and the rendered text. The observer rebuilds the list on each change
 * in the data, and the loading indicator shown by showData is hidden once a result arrives.
 */
package cz.jalmevel.cityguide.fragment

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Developer tool: how the HTML texts of the imported items render, one after another with the
 * item title above each.
 */
class DebugHtmlFragment : BaseDynamicWidgetFragmentV2() {

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        // The title is set here because prepareNavigation runs on every resume, just before the
        // toolbar is shown.
        sectionTitle = appContext.getString(R.string.debug_html_title)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, showBack)
    }

    override fun showData() {
        showLoading()
        DB.itemDao().loadAllFull().observe(viewLifecycleOwner, Observer { all ->
            val items = all.filter { !it.textHtml.isNullOrBlank() }
            val model = MyDynamicWidgetListModel()
            // An empty result shows the no-content line instead of a blank list.
            if (items.isEmpty()) {
                model.add(W.baseTextWidget(appContext.getString(R.string.no_content)))
            }
            items.forEach { item ->
                model.add(W.detailHeaderWidget(item.title ?: "${item.guid}"))
                model.add(W.textWidgetWithChromeTab(item.textHtml ?: ""))
            }
            w.adapter?.updateData(model)
            hideLoading()
        })
    }
}

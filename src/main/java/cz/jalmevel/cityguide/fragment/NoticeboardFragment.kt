/*
 * Shows the noticeboard in two database steps. First it finds the section whose url starts with
 * URL, then it loads that section with its children and lists all their items newest first. The
 * found section's title and color replace the toolbar defaults before the list loads.
 */
package cz.jalmevel.cityguide.fragment

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * The official noticeboard (cityguide://noticeboard): the notices of the noticeboard section,
 * newest first. It is made without arguments, so it finds its section by that url.
 */
class NoticeboardFragment : BaseDynamicWidgetFragmentV2() {

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        // Fallback used until the section is found, or when the section has no title.
        if (sectionTitle.isEmpty()) sectionTitle = appContext.getString(R.string.noticeboard_title)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, showBack)
    }

    override fun showData() {
        showLoading()
        DB.sectionDao().loadBriefByUrlPrefix(URL).observe(viewLifecycleOwner, Observer { section ->
            if (section == null) {
                // With no matching section the list is just the no-content text.
                w.adapter?.updateData(MyDynamicWidgetListModel().apply { add(W.baseTextWidget(appContext.getString(R.string.no_content))) })
                hideLoading()
                return@Observer
            }
            section.title?.let { sectionTitle = it }
            // A color that colorFromRGB cannot read leaves the current color in place.
            ColorsUtils.colorFromRGB(section.color)?.let { sectionColor = it }
            // Runs again so the toolbar shows the found title and color.
            activity?.let { prepareNavigation(it) }
            DB.sectionDao().loadFullWithChildren(section.guid).observe(viewLifecycleOwner, Observer { sections ->
                val items = sections.flatMap { s -> s.items.map { ListItem(it, s) } }
                    .sortedByDescending { it.item?.releaseDate?.time ?: 0L }
                val model = MyDynamicWidgetListModel()
                // With no items the list is only the no-content text, and the addAll below adds
                // nothing. Items without a release date sort last.
                if (items.isEmpty()) {
                    model.add(W.baseTextWidget(appContext.getString(R.string.no_content)))
                }
                model.addAll(ListItemResolver.resolve(items, navigator, activity))
                w.adapter?.updateData(model)
                hideLoading()
            })
        })
    }

    companion object {
        const val URL = "cityguide://noticeboard"
    }
}

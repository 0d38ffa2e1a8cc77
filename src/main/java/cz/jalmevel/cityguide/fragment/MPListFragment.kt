/*
 * A BaseLoadingListFragment of MPItem whose loadData hands the repository's LiveData for the slug
 * to the base class's load, which calls addRows with the loaded list. Each row opens the item
 * dialog with this fragment as the refresh delegate. changed and refresh both reload the whole
 * list, so an edit or a rating shows up without manual refresh. The menu entry opens the create
 * form with the categories of the loaded items.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * The items of a marketplace section (by slug): a tap shows the item with rate and edit, the menu
 * adds a new item.
 */
class MPListFragment : BaseLoadingListFragment<MPItem>(R.string.mp_empty, R.string.mp_load_failed), IItemChangedDelegate, IMpRefreshDelegate {

    companion object {
        const val SLUG = "SLUG"
        const val TITLE = "TITLE"

        fun newInstance(slug: String?, title: String?): MPListFragment = MPListFragment().apply {
            arguments = Bundle().apply {
                putString(SLUG, slug)
                putString(TITLE, title)
            }
        }
    }

    /**
     * "" when no slug was given.
     */
    val slug: String
        get() = arguments?.getString(SLUG) ?: ""

    override fun listTitle(): String = arguments?.getString(TITLE) ?: getString(R.string.mp_title)

    override fun addRows(model: MyDynamicWidgetListModel, list: List<MPItem>) {
        list.forEach { item ->
            model.add(W.listItemWidgetFromMpItem(item) {
                // The whole list is passed so the edit form's category picker offers all
                // categories in use.
                showMpItemDialog(item, list, sectionTitle, this)
            })
        }
    }

    override fun loadData() {
        load(MPItemsRepository.items(slug))
    }

    /**
     * The item itself is ignored; the whole list is loaded again.
     */
    override fun changed(item: MPItem?) {
        loadData()
    }

    override fun refresh() {
        loadData()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        createMenuItem(getString(R.string.mp_new), null) {
            // orEmpty covers the time before the first load, when the create form gets no
            // categories.
            navigator?.navigate(MpItemCreateFragment.newInstance(mpFilterConf(items.orEmpty()), slug, sectionTitle, mpBasicConf()))
        }
    }
}

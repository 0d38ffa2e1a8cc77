package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater

import androidx.fragment.app.FragmentActivity

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * The items of a marketplace section (by slug): a tap shows the item with rate and edit, the menu
 * adds a new item.
 */
class MPListFragment : BaseDynamicWidgetFragmentV2(), IItemChangedDelegate, IMpRefreshDelegate {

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

    var items: List<MPItem>? = null
    var loadFailed = false
    val slug: String
        get() = arguments?.getString(SLUG) ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = arguments?.getString(TITLE) ?: getString(R.string.mp_title)
        w.swipeToRefresh { loadData() }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = showBack)
    }

    override fun onResume() {
        super.onResume()
        // A created or edited item shows on return.
        if (items != null) loadData()
    }

    override fun showData() {
        super.showData()
        if (items == null && !loadFailed) {
            loadData()
            return
        }
        val model = MyDynamicWidgetListModel()
        val list = items.orEmpty()
        if (list.isEmpty()) {
            model.add(W.baseTextWidget(getString(if (loadFailed) R.string.mp_load_failed else R.string.mp_empty)).apply {
                paddingTopPx = getDp(32)
                gravity = Gravity.CENTER
            })
        }
        list.forEach { item ->
            model.add(W.listItemWidgetFromMpItem(item) {
                showMpItemDialog(item, list, sectionTitle, this)
            })
        }
        w.adapter?.updateData(model)
    }

    fun loadData() {
        MPItemsRepository.items(slug).observeOnceWhenFinished(this) {
            when (it.status) {
                Status.LOADING -> showLoading()
                Status.SUCCESS -> {
                    hideLoading()
                    loadFailed = false
                    items = it.data.orEmpty()
                    if (view != null) showData()
                }
                Status.ERROR -> {
                    hideLoading()
                    loadFailed = true
                    if (view != null) showData()
                }
            }
        }
    }

    override fun changed(item: MPItem?) {
        loadData()
    }

    override fun refresh() {
        loadData()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        createMenuItem(getString(R.string.mp_new), null) {
            navigator?.navigate(MpItemCreateFragment.newInstance(mpFilterConf(items.orEmpty()), slug, sectionTitle, mpBasicConf()))
        }
    }
}

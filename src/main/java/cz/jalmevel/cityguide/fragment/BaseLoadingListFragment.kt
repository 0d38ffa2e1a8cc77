package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.Gravity

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * A list screen whose rows come from one load: [loadData] fetches [items] (null until the first
 * load), pull-to-refresh and every return to the screen load them again, and an empty or failed
 * load shows a line of text ([emptyText], [failedText]) in their place.
 */
abstract class BaseLoadingListFragment<T>(private val emptyText: Int, private val failedText: Int) : BaseDynamicWidgetFragmentV2() {

    var items: List<T>? = null
    var loadFailed = false

    abstract fun listTitle(): String

    abstract fun loadData()

    /**
     * Adds a row for each loaded item.
     */
    abstract fun addRows(model: MyDynamicWidgetListModel, list: List<T>)

    /**
     * Adds what stands above the rows.
     */
    open fun addHeader(model: MyDynamicWidgetListModel) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = listTitle()
        w.swipeToRefresh { loadData() }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = showBack)
    }

    override fun onResume() {
        super.onResume()
        // What was sent, saved or edited in the screens opened from the list shows on return.
        if (items != null) loadData()
    }

    override fun showData() {
        super.showData()
        if (items == null && !loadFailed) {
            loadData()
            return
        }
        val model = MyDynamicWidgetListModel()
        addHeader(model)
        val list = items.orEmpty()
        if (list.isEmpty()) {
            model.add(W.baseTextWidget(getString(if (loadFailed) failedText else emptyText)).apply {
                paddingTopPx = getDp(32)
                gravity = Gravity.CENTER
            })
        }
        addRows(model, list)
        w.adapter?.updateData(model)
    }

    /**
     * Shows the loaded [list], or the failure when it is null.
     */
    open fun loaded(list: List<T>?) {
        hideLoading()
        loadFailed = list == null
        if (list != null) items = list
        if (view != null) showData()
    }

    /**
     * Loads the items from [source], with the loading indicator while it runs.
     */
    fun load(source: LiveData<Resource<List<T>>>) {
        source.observeOnceWhenFinished(this) {
            when (it.status) {
                Status.LOADING -> showLoading()
                Status.SUCCESS -> loaded(it.data.orEmpty())
                Status.ERROR -> loaded(null)
            }
        }
    }
}

package cz.jalmevel.et_kutils.widgetBase

import android.content.ContextWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cz.jalmevel.et_kutils.R

/**
 * Owns the views of a widget-list screen: a coordinator layout holding a pull-to-refresh layout with the
 * recycler, and a loading indicator. The hosting fragment calls [createView] from onCreateView,
 * [viewCreated] from onViewCreated and [destroyView] from onDestroyView; subclasses supply the adapter,
 * extra set-up and the data.
 */
abstract class BaseWidgetProvider2 : IBaseWidgetFragment {

    var adapter: MyDynamicWidgetRecyclerAdapter? = null
    var recyclerView: RecyclerView? = null
    var swipeLayout: SwipeRefreshLayout? = null
    var containerCoordinatorLayout: CoordinatorLayout? = null
    var loadingView: View? = null

    /**
     * Space kept free below the last row (for bars drawn over the list).
     */
    var scrollBarHeight: Int = 0
        set(value) {
            field = value
            recyclerView?.let { it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, value) }
        }

    private var refreshAction: (() -> Unit)? = null

    /**
     * The adapter of the list; by default one bound to the hosting activity.
     */
    open fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
        var context = recyclerView!!.context
        while (context !is FragmentActivity && context is ContextWrapper) context = context.baseContext
        return MyDynamicWidgetRecyclerAdapter(context as FragmentActivity, MyMapperContext())
    }

    /**
     * Extra set-up of the views, after they are made and before the data is loaded.
     */
    open fun initAdditional() {}

    /**
     * Loads the data and shows it (through [adapter]).
     */
    open fun loadData() {}

    /**
     * Enables pull-to-refresh with [action]; may be called before the views exist.
     */
    fun swipeToRefresh(action: () -> Unit) {
        refreshAction = action
        attachRefresh()
    }

    private fun attachRefresh() {
        val layout = swipeLayout ?: return
        val action = refreshAction
        layout.isEnabled = action != null
        layout.setOnRefreshListener { action?.invoke() }
    }

    fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_base_widget, container, false)
        containerCoordinatorLayout = view.findViewById(R.id.containerCoordinatorLayout)
        swipeLayout = view.findViewById(R.id.swipeLayout)
        recyclerView = view.findViewById(R.id.recyclerView)
        loadingView = view.findViewById(R.id.progressBar)
        recyclerView?.layoutManager = LinearLayoutManager(view.context)
        recyclerView?.clipToPadding = false
        scrollBarHeight = scrollBarHeight
        adapter = createAdapter()
        recyclerView?.adapter = adapter
        attachRefresh()
        return view
    }

    fun viewCreated() {
        initAdditional()
        loadData()
    }

    fun destroyView() {
        recyclerView?.adapter = null
        recyclerView = null
        swipeLayout = null
        containerCoordinatorLayout = null
        loadingView = null
        adapter = null
    }

    override fun showLoading() {
        loadingView?.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        loadingView?.visibility = View.GONE
        swipeLayout?.isRefreshing = false
    }
}

package cz.jalmevel.cityguide.fragment

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.view.MenuItemCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.viewModel.DetailViewModel
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2

/**
 * A screen made of a list of widgets. [w] owns the list views; by default it shows what
 * [showData] puts into its adapter. With accessibilityIsList false the recycler is not announced
 * as a list (detail and form screens), only its rows.
 */
open class BaseDynamicWidgetFragmentV2(val accessibilityIsList: Boolean = true) : BaseFragment() {

    open val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {
        override fun loadData() {
            super.loadData()
            showData()
        }
    }

    var sectionColor: Int = appContext.getThemeColor(R.attr.defaultSectionColor)
    var sectionColorDark: Int = ColorsUtils.darken(sectionColor, 12)

    /**
     * The item and booking data shared by the detail screens.
     */
    val viewModel: DetailViewModel by lazy { ViewModelProvider(this).get(DetailViewModel::class.java) }

    /**
     * The options menu being built (set in onCreateOptionsMenu), where createMenuItem adds.
     */
    var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = w.createView(inflater, container)
        if (!accessibilityIsList) {
            w.recyclerView?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        w.viewCreated()
    }

    override fun onDestroyView() {
        w.destroyView()
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    /**
     * Builds the screen's widgets into w.adapter.
     */
    open fun showData() {
    }

    fun showLoading() {
        w.showLoading()
    }

    fun hideLoading() {
        w.hideLoading()
    }

    /**
     * The action run by pull-to-refresh: shows the data again.
     */
    open fun onCreateRefreshAction(): () -> Unit = { showData() }

    /**
     * After a failed load (no network), pulling the list down loads it again.
     */
    fun registerRefreshObserver() {
        w.swipeToRefresh(onCreateRefreshAction())
    }

    /**
     * Adds a toolbar action with the icon (or the title when there is none).
     */
    fun createMenuItem(title: String, icon: Drawable?, contentDescription: String? = null, onClick: () -> Unit): MenuItem? {
        return menu?.add(Menu.NONE, View.generateViewId(), Menu.NONE, title)?.apply {
            icon?.let { setIcon(it) }
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            contentDescription?.let { MenuItemCompat.setContentDescription(this, it) }
            setOnMenuItemClickListener {
                onClick()
                true
            }
        }
    }

    fun showUndoSnackbar(message: String, onUndo: () -> Unit) {
        val anchor = w.containerCoordinatorLayout ?: view ?: return
        Snackbar.make(anchor, message, Snackbar.LENGTH_LONG)
            .setAction(appContext.getString(R.string.undo)) { onUndo() }
            .show()
    }

    /**
     * Shows a single place on the map.
     */
    fun showMap(lat: Double, lon: Double, title: String) {
        val item = ItemFull().apply {
            guid = -1L
            this.title = title
            latitude = lat.toFloat()
            longitude = lon.toFloat()
        }
        navigator?.navigateToSectionMapFragment(arrayListOf(item), sectionTitle = title, sectionColor = sectionColor)
    }
}

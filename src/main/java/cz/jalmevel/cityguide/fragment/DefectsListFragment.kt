package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater

import androidx.fragment.app.FragmentActivity

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.defects.Defect
import cz.jalmevel.et_kutils.defects.DefectConvertors
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * The defects of the old ticketing (RC.hasOldTicketing): the user's reported defects from
 * RC.oldTicketing.listUrl() (a tap opens the defect) and a menu action to report a new one.
 */
class DefectsListFragment : BaseDynamicWidgetFragmentV2() {

    var defects: List<Defect>? = null
    var loadFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.defects_title)
        w.swipeToRefresh { loadData() }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = showBack)
    }

    override fun onResume() {
        super.onResume()
        // A defect may have been sent in the form.
        if (defects != null) loadData()
    }

    override fun showData() {
        super.showData()
        if (defects == null && !loadFailed) {
            loadData()
            return
        }
        val model = MyDynamicWidgetListModel()
        val list = defects.orEmpty()
        if (list.isEmpty()) {
            model.add(W.baseTextWidget(getString(if (loadFailed) R.string.tickets_load_failed else R.string.defects_empty)).apply {
                paddingTopPx = getDp(32)
                gravity = Gravity.CENTER
            })
        }
        list.forEach { defect ->
            model.add(W.listButtonWidget(
                title = defect.title ?: defect.category ?: "",
                subtitle = listOfNotNull(defect.state, defect.date).joinToString(" • "),
                itemGuid = defect.guid,
                icon = null,
                pathUrl = defect.images.firstOrNull()
            ) { navigator?.navigateToDefect2(defect) })
        }
        w.adapter?.updateData(model)
    }

    fun loadData() {
        val userId = CityguidePrefs.getInstanceIdFromToken()
        if (userId == null) {
            loadFailed = true
            hideLoading()
            showData()
            return
        }
        showLoading()
        CityguideClient.getInstance().import(RC.oldTicketing.listUrl() + "?userId=$userId").observeOnce { response ->
            hideLoading()
            if (response is ApiSuccessResponse) {
                loadFailed = false
                defects = DefectConvertors().defectsFromJson(response.body)
            } else {
                loadFailed = true
            }
            if (view != null) showData()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        createMenuItem(getString(R.string.defect_new), null) {
            navigator?.navigateToDefects2()
        }
    }
}

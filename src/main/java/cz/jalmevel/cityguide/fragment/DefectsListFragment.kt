/*
 * Fills in BaseLoadingListFragment. loadData fetches the defect list JSON for the user id taken
 * from the stored token, converts it with DefectConvertors and passes it to loaded. addRows turns
 * each defect into a row. A missing user id and any non-success response both end in loaded(null),
 * which shows failedText. The options menu item opens the new-defect screen.
 */
package cz.jalmevel.cityguide.fragment

import android.view.Menu
import android.view.MenuInflater

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.defects.Defect
import cz.jalmevel.et_kutils.defects.DefectConvertors
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * The defects of the old ticketing (RC.hasOldTicketing): the user's reported defects from
 * RC.oldTicketing.listUrl() (a tap opens the defect) and a menu action to report a new one.
 */
class DefectsListFragment : BaseLoadingListFragment<Defect>(R.string.defects_empty, R.string.tickets_load_failed) {

    override fun listTitle(): String = getString(R.string.defects_title)

    override fun addRows(model: MyDynamicWidgetListModel, list: List<Defect>) {
        // The title falls back to the category, then to an empty string. The subtitle joins state
        // and date with a bullet and skips nulls: state "New" with no date gives "New". The first
        // image, if any, is the row picture.
        list.forEach { defect ->
            model.add(W.listButtonWidget(
                title = defect.title ?: defect.category ?: "",
                subtitle = listOfNotNull(defect.state, defect.date).joinToString(" • "),
                itemGuid = defect.guid,
                icon = null,
                pathUrl = defect.images.firstOrNull()
            ) { navigator?.navigateToDefect2(defect) })
        }
    }

    override fun loadData() {
        val userId = CityguidePrefs.getInstanceIdFromToken()
        // Without a user id no request is sent, and the list shows the failure text.
        if (userId == null) {
            loaded(null)
            return
        }
        showLoading()
        // The user id is appended as a query parameter. observeOnce takes a single response.
        CityguideClient.getInstance().import(RC.oldTicketing.listUrl() + "?userId=$userId").observeOnce { response ->
            loaded(if (response is ApiSuccessResponse) DefectConvertors().defectsFromJson(response.body) else null)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The item is added each time the menu is created.
        createMenuItem(getString(R.string.defect_new), null) {
            navigator?.navigateToDefects2()
        }
    }
}

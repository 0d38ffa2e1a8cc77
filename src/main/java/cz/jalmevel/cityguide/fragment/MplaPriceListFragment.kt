/*
 * Shows the parking zone of an item together with the user's stored MPLA card. The toolbar is
 * titled from the arguments, with back shown and the bottom navigation hidden. newInstance puts
 * the zone guid and title into the arguments, and prepareNavigation and showData read them back.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Parking (MPLA_PARKING attribute) of an item: the parking zone given by the item (its MPLA guid
 * and title) and the user's MPLA card that pays for it (licence plate, validity).
 */
class MplaPriceListFragment : BaseDynamicWidgetFragmentV2(false) {

    companion object {
        const val GUID = "GUID"
        const val TITLE = "TITLE"

        fun newInstance(guid: String, title: String): MplaPriceListFragment = MplaPriceListFragment().apply {
            arguments = Bundle().apply {
                putString(GUID, guid)
                putString(TITLE, title)
            }
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        // A missing or blank TITLE falls back to the generic price list title.
        sectionTitle = arguments?.getString(TITLE)?.takeIf { it.isNotBlank() } ?: getString(R.string.mpla_price_list_title)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = true)
        (activity as? MainActivity)?.handleBottomNavigation(false)
    }

    override fun showData() {
        super.showData()
        val model = MyDynamicWidgetListModel()
        // Without a GUID the header is still shown, with an empty zone.
        val zone = arguments?.getString(GUID) ?: ""
        model.add(W.detailHeaderWidget(getString(R.string.mpla_zone, zone)).apply {
            paddingTopPx = getDp(24)
        })
        // With no stored card only the zone header is shown; each card line appears only when its
        // field is set.
        CityguidePrefs.mplaCard?.let { card ->
            card.rz?.let { model.add(W.baseTextWidget(getString(R.string.mpla_plate, it))) }
            card.validTo?.let { model.add(W.baseTextWidget(getString(R.string.mpla_valid_to, it))) }
        }
        // The whole list is replaced in one update.
        w.adapter?.updateData(model)
    }
}

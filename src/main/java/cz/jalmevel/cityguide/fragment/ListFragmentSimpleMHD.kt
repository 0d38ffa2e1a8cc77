/*
 * Shows the departure board of the item given in the arguments. showData requests the item's url
 * through CityguideClient, observes the answer with the view lifecycle and parses the JSON. It
 * then passes a warning, the rows and the empty text to show. show rebuilds the whole widget model
 * in a fixed order: an optional warning header, the empty text when there are no rows, one
 * DepartWidget per departure and always the provider footer last. onCreate registers showData as
 * the pull-to-refresh action.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.widget.DepartWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import org.json.JSONObject

/**
 * Departures from a public transport stop (the item; its url gives the departure board as JSON:
 * {"warning": text?, "departures": [{"line", "headsign", "departure", "delay" (minutes)}]}),
 * with the provider's footer. Pull to refresh loads them again.
 */
class ListFragmentSimpleMHD : BaseDynamicWidgetFragmentV2() {

    /**
     * Read back from the arguments on every access; null when missing or not an ItemFull.
     */
    private val item: ItemFull?
        get() = arguments?.getSerializable(ITEM) as? ItemFull

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        w.swipeToRefresh { showData() }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        // Falls back to the generic departures title when there is no item or it has no title.
        sectionTitle = item?.title ?: appContext.getString(R.string.departures_title)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, showBack)
    }

    override fun showData() {
        val url = item?.url
        // With no url no request is made, and the empty message is shown at once.
        if (url.isNullOrBlank()) {
            show(null, emptyList(), appContext.getString(R.string.departures_empty))
            return
        }
        showLoading()
        CityguideClient.getInstance().import(url).observe(viewLifecycleOwner, Observer { response ->
            val body = (response as? ApiSuccessResponse)?.body
            if (body == null) {
                show(null, emptyList(), appContext.getString(R.string.departures_failed))
            } else {
                try {
                    val json = JSONObject(body)
                    val list = json.optJSONArray("departures")
                    // With no "departures" array the length is 0, so the map body and its !! never
                    // run; an array of 3 yields rows for indexes 0, 1 and 2.
                    val rows = (0 until (list?.length() ?: 0)).map { list!!.getJSONObject(it) }
                    // optString gives "" for a missing warning, and takeIf turns blank into null,
                    // so no header is added.
                    show(json.optString("warning").takeIf { it.isNotBlank() }, rows, appContext.getString(R.string.departures_empty))
                } catch (e: Exception) {
                    show(null, emptyList(), appContext.getString(R.string.departures_failed))
                }
            }
        })
    }

    private fun show(warning: String?, departures: List<JSONObject>, emptyText: String) {
        val model = MyDynamicWidgetListModel()
        warning?.let { model.add(W.departsDepartsHeader(it)) }
        if (departures.isEmpty()) {
            model.add(W.baseTextWidget(emptyText))
        }
        // The row index becomes the widget id, so the ids run from 0 to n-1 on each load.
        departures.forEachIndexed { index, d ->
            model.add(DepartWidget(index.toLong()).apply {
                itemGuid = item?.guid
                // Example: line "9" and headsign "Centre" give "9  Centre"; a missing line leaves
                // leading spaces, which trim removes.
                titleText = "${d.optString("line")}  ${d.optString("headsign")}".trim()
                val delay = d.optInt("delay", 0)
                // Example: departure "12:05" with delay 3 gives "12:05 (+3 min)"; a delay of 0, a
                // negative delay or a missing delay adds nothing.
                subtitleText = d.optString("departure") + if (delay > 0) " (+$delay min)" else ""
            })
        }
        model.add(W.departsFooterRopid())
        w.adapter?.updateData(model)
        // Runs on every path, including the blank-url path where showLoading was never called.
        hideLoading()
    }

    companion object {
        const val ITEM = "ITEM"

        fun newInstance(item: ItemFull): ListFragmentSimpleMHD {
            return ListFragmentSimpleMHD().apply {
                arguments = Bundle().apply { putSerializable(ITEM, item) }
            }
        }
    }
}

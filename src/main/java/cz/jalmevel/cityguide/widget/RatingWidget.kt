package cz.jalmevel.cityguide.widget

import android.widget.RatingBar
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.RatingRes
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Loads the rating of an item once and hands it to [shown]; [reload] loads it again (after a rating was
 * sent). The shown row is rebound when the answer comes.
 */
internal class RatingLoader(private val shown: (RatingRes?) -> Unit) {
    var rating: RatingRes? = null
    private var loadedGuid: String? = null

    fun load(guid: String?, force: Boolean) {
        if (guid.isNullOrBlank() || (!force && loadedGuid == guid)) return
        loadedGuid = guid
        val live: LiveData<ApiResponse<RatingRes>> = CityguideClient.getInstance().getRating(guid)
        live.observeForever(object : Observer<ApiResponse<RatingRes>> {
            override fun onChanged(response: ApiResponse<RatingRes>?) {
                live.removeObserver(this)
                if (response is ApiSuccessResponse) rating = response.body
                shown(rating)
            }
        })
    }
}

/**
 * The average star rating of an item ([guid]) and the number of ratings.
 */
class RatingWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var guid: String? = null

    private var lastHolder: DynamicViewHolder? = null
    private val loader = RatingLoader { lastHolder?.let { bind(it) } }

    override val viewLayoutId: Int = R.layout.widget_container

    fun reload() = loader.load(guid, true)

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        lastHolder = holder
        loader.load(guid, false)
        val c = holder.container()
        val ctx = c.context
        val r = loader.rating
        c.addView(RatingBar(ctx, null, android.R.attr.ratingBarStyleIndicator).apply {
            numStars = 5
            stepSize = 0.1f
            rating = (r?.average ?: 0.0).toFloat()
        })
        c.addView(textView(ctx, if (r == null) "" else String.format("%.1f (%d)", r.average ?: 0.0, r.count ?: 0), 14f))
    }
}

package cz.jalmevel.cityguide.widget

import android.content.Context
import android.widget.LinearLayout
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
 * A row that shows the rating of an item ([guid]): loaded once, [reload] loads it again (after a rating was
 * sent). The shown row is rebound when the answer comes; [show] fills it.
 */
abstract class RatingBaseWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var guid: String? = null

    private var lastHolder: DynamicViewHolder? = null
    private var rating: RatingRes? = null
    private var loadedGuid: String? = null

    override val viewLayoutId: Int = R.layout.widget_container

    fun reload() = load(true)

    private fun load(force: Boolean) {
        val guid = guid
        if (guid.isNullOrBlank() || (!force && loadedGuid == guid)) return
        loadedGuid = guid
        val live: LiveData<ApiResponse<RatingRes>> = CityguideClient.getInstance().getRating(guid)
        live.observeForever(object : Observer<ApiResponse<RatingRes>> {
            override fun onChanged(response: ApiResponse<RatingRes>?) {
                live.removeObserver(this)
                if (response is ApiSuccessResponse) rating = response.body
                lastHolder?.let { bind(it) }
            }
        })
    }

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        lastHolder = holder
        load(false)
        val c = holder.container()
        show(c, c.context, rating)
    }

    protected abstract fun show(c: LinearLayout, ctx: Context, r: RatingRes?)
}

/**
 * The average star rating of an item ([guid]) and the number of ratings.
 */
class RatingWidget : RatingBaseWidget() {
    override fun show(c: LinearLayout, ctx: Context, r: RatingRes?) {
        c.addView(RatingBar(ctx, null, android.R.attr.ratingBarStyleIndicator).apply {
            numStars = 5
            stepSize = 0.1f
            rating = (r?.average ?: 0.0).toFloat()
        })
        c.addView(textView(ctx, if (r == null) "" else String.format("%.1f (%d)", r.average ?: 0.0, r.count ?: 0), 14f))
    }
}

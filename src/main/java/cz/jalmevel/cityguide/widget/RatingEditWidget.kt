/*
 * Shows a five-star bar in whole steps, preset from rating on each bind. A user's touch stores the
 * new value back into rating and reports it to onRatingChanged, so a later rebind shows the chosen
 * stars.
 */
package cz.jalmevel.cityguide.widget

import android.widget.RatingBar
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Stars to give a rating: the chosen number is kept in [rating] and passed to [onRatingChanged].
 */
class RatingEditWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var rating: Int = 0
    var onRatingChanged: ((Int) -> Unit)? = null

    override val viewLayoutId: Int = R.layout.widget_container

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val c = holder.container()
        c.addView(RatingBar(c.context).apply {
            numStars = 5
            stepSize = 1f
            rating = this@RatingEditWidget.rating.toFloat()
            // Only changes made by the user count; programmatic changes of the bar leave rating
            // and the callback untouched.
            setOnRatingBarChangeListener { _, value, fromUser ->
                if (fromUser) {
                    // With stepSize 1 the value is always whole, e.g. 3.0 gives 3.
                    this@RatingEditWidget.rating = value.toInt()
                    onRatingChanged?.invoke(value.toInt())
                }
            }
        })
    }
}

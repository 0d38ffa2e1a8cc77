package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * The written comments of an item's ratings ([guid]): stars and text of each.
 */
class RatingCommentaryWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var guid: String? = null

    private var lastHolder: DynamicViewHolder? = null
    private val loader = RatingLoader { lastHolder?.let { bind(it) } }

    override val viewLayoutId: Int = R.layout.widget_container

    fun reaload() = loader.load(guid, true)

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        lastHolder = holder
        loader.load(guid, false)
        val c = holder.container()
        val ctx = c.context
        loader.rating?.comments.orEmpty().filter { !it.comment.isNullOrBlank() }.forEach { comment ->
            c.addView(textView(ctx, "★".repeat((comment.rating ?: 0).coerceIn(0, 5)), 14f).apply {
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, getDp(8), 0, 0)
            })
            c.addView(textView(ctx, comment.comment, 14f))
        }
    }
}

/*
 * Builds the view of a single ticket comment each time bind runs, reading the comment that
 * setComment stored beforehand. Views are added into the holder's container in a fixed order: an
 * optional bold header, then the text, then one image view for each url.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.tickets.TicketComment
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * A comment on a ticket: author and date, the text and its photos.
 */
class TicketCommentWidget(id: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(id.hashCode().toLong(), id) {

    private var comment: TicketComment? = null

    override val viewLayoutId: Int = R.layout.widget_container

    fun setComment(comment: TicketComment) { this.comment = comment }

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val c = holder.container()
        val ctx = c.context
        // If setComment was never called, bind stops after bindDefault and adds nothing.
        val cm = comment ?: return
        // Null parts are dropped before joining. An author with no date gives the author alone;
        // both null give an empty header, which the next line skips.
        val head = listOfNotNull(cm.author, cm.created?.toString(FormatterUtils.FMT_D_M_YYYY_HH_MM)).joinToString(", ")
        if (head.isNotEmpty()) c.addView(textView(ctx, head, 12f).apply { setTypeface(typeface, Typeface.BOLD) })
        // The text view is always added, showing an empty string when the text is null.
        c.addView(textView(ctx, cm.text ?: "", 15f))
        cm.images.orEmpty().forEach { url ->
            c.addView(ImageView(ctx).apply {
                adjustViewBounds = true
                // Each image is 120 dp wide with a height that follows its aspect ratio, and sits
                // 4 dp below the view before it.
                layoutParams = LinearLayout.LayoutParams(getDp(120), LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = getDp(4) }
                Glide.with(ctx).load(url).into(this)
            })
        }
    }
}

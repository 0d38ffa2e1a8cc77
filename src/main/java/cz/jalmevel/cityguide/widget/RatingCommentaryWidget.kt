/*
 * Lists each non-blank written comment of a rating as a bold star line above its text; show runs
 * on every bind of RatingBaseWidget.
 */
package cz.jalmevel.cityguide.widget

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import cz.jalmevel.cityguide.model.RatingRes
import cz.jalmevel.et_kutils.getDp

/**
 * The written comments of an item's ratings ([guid]): stars and text of each.
 */
class RatingCommentaryWidget : RatingBaseWidget() {
    override fun show(c: LinearLayout, ctx: Context, r: RatingRes?) {
        // A null rating adds nothing; stars are clamped to 0..5, so 7 gives five stars and a null
        // rating none.
        r?.comments.orEmpty().filter { !it.comment.isNullOrBlank() }.forEach { comment ->
            c.addView(textView(ctx, "★".repeat((comment.rating ?: 0).coerceIn(0, 5)), 14f).apply {
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, getDp(8), 0, 0)
            })
            c.addView(textView(ctx, comment.comment, 14f))
        }
    }
}

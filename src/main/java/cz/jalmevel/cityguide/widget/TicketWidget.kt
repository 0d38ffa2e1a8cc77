/*
 * Binds a ticket-style list row into a DynamicViewHolder: a status badge, a title, a subtitle and
 * a thumbnail, all read from the widget's mutable properties when bind runs. Each bind first
 * clears what a recycled row may still hold, then picks one thumbnail source in a fixed order:
 * local path, then remote URL with a progress bar, then a default drawable, then nothing. When
 * background icon mode is on, its margins and paddings replace the ones set earlier, and a
 * backdrop is drawn from the RC_UI settings in a tint or black-and-white style. The Glide listener
 * hides the progress bar once a load ends either way.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC_UI
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

import kotlinx.android.synthetic.main.widget_ticket.view.*

class TicketWidget(idStr: String) :
    MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(1, idStr) {
    // Overwritten on every bind, so it holds only the holder from the most recent bind.
    var lastHolder: DynamicViewHolder? = null
    override val viewLayoutId = cz.jalmevel.et_kutils.R.layout.widget_ticket

    var statusText: String? = null
    var titleText: String = ""
    var subtitleText: String = ""
    var thumbnailUrl: String? = null
    var thumbnailPath: String? = null
    // This pixel value is the status card's right margin and the title and subtitle horizontal
    // padding, unless icon mode replaces the padding with paddigBetweenViewsIconPx.
    var paddigBetweenViewsPx = getDp(10)
    var thumbnail_vertical_margin = getDp(8)
    var list_item_thumbnail_left_margin = getDp(16)

    // When true, bind replaces the thumbnail margins and text paddings set earlier with the icon_*
    // values and shows the backdrop view.
    var showBackgroudIcon = false
    var icon_vertical_margin = getDp(8)
    var icon_left_margin = getDp(16)
    var paddigBetweenViewsIconPx = getDp(16)
    var defaultIconDrawable: Drawable? = null

    // Null means bind leaves the view's current text color as it is.
    var titleTextColor: Int? = null
    var subtitleTextColor: Int? = null

    var statusBgColor: Int = appContext.getETColor(cz.jalmevel.et_kutils.R.color.transparent)

    override fun bind(holder: DynamicViewHolder) {
        super.bindDefault(holder)
        lastHolder = holder

        // Only a null statusText hides the card; an empty string still shows an empty badge.
        holder.itemView.statusCardView.visible( statusText!= null)
        holder.itemView.statusCardView.setCardBackgroundColor(statusBgColor)
        holder.itemView.statusTextView.text = statusText

        // Unlike the thumbnail cast below, this is a hard cast and throws if the params are not
        // MarginLayoutParams.
        val lpScv = holder.itemView.statusCardView.layoutParams as ViewGroup.MarginLayoutParams
        lpScv.setMargins( getDp(16), 0, paddigBetweenViewsPx, 0 )
        holder.itemView.statusCardView.layoutParams = lpScv

        holder.itemView.textTitle.text = titleText
        if (titleTextColor != null) holder.itemView.textTitle.setTextColor(titleTextColor as Int)
        holder.itemView.textTitle.setPadding(paddigBetweenViewsPx, 0, paddigBetweenViewsPx, 0)

        holder.itemView.textSubtitle.setPadding(paddigBetweenViewsPx, 0, paddigBetweenViewsPx, 0)
        holder.itemView.textSubtitle.text = subtitleText
        if (subtitleTextColor != null) holder.itemView.textSubtitle.setTextColor(subtitleTextColor as Int)

        holder.itemView.imageThumbBg.visible(false)

        val lpimageThumb = holder.itemView.imageThumb.layoutParams as? ViewGroup.MarginLayoutParams
        // Left margin uses list_item_thumbnail_left_margin; top, right and bottom all use
        // thumbnail_vertical_margin.
        lpimageThumb?.setMargins(list_item_thumbnail_left_margin, thumbnail_vertical_margin, thumbnail_vertical_margin, thumbnail_vertical_margin)
        holder.itemView.imageThumb.layoutParams = lpimageThumb
        // A recycled row: its pending load, progress bar and icon padding go first.
        GlideApp.with(appContext).clear(holder.itemView.imageThumb)
        holder.itemView.progressBar.visibility = View.GONE
        holder.itemView.imageThumb.setPadding(0, 0, 0, 0)

        // A local path wins over thumbnailUrl; this load skips the memory cache and never shows
        // the progress bar, although its listener still hides it.
        if (!thumbnailPath.isNullOrEmpty()) {
            GlideApp
                .with(appContext)
                .asBitmap()
                .load(thumbnailPath)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .listener(defaultListenerBitmap(holder.itemView.progressBar))
                .into(holder.itemView.imageThumb)

        } else if (!this.thumbnailUrl.isNullOrEmpty()) {
            // Shown only for URL loads; defaultListenerBitmap hides it when Glide reports the
            // bitmap ready or the load failed.
            holder.itemView.progressBar.visibility = View.VISIBLE
            GlideApp
                .with(appContext)
                .asBitmap()
                .load(this.thumbnailUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(defaultListenerBitmap(holder.itemView.progressBar))
                .into(holder.itemView.imageThumb)
        } else if (defaultIconDrawable != null) {
            holder.itemView.imageThumb.setImageDrawable(defaultIconDrawable)
        } else {
            // With no source at all, the image is cleared so a recycled row does not keep the
            // previous widget's picture.
            holder.itemView.imageThumb.setImageDrawable(null)
        }

        //Přizpůsobuju ikony BWStylu přímo tady
        if (showBackgroudIcon) {
            // Runs after the earlier setPadding calls, so in icon mode these wider paddings are
            // the ones that stay.
            holder.itemView.textTitle.setPadding(paddigBetweenViewsIconPx, 0, paddigBetweenViewsIconPx, 0)
            holder.itemView.textSubtitle.setPadding(paddigBetweenViewsIconPx, 0, paddigBetweenViewsIconPx, 0)

            val lp = holder.itemView.imageThumb.layoutParams as? ViewGroup.MarginLayoutParams
            lp?.setMargins(icon_left_margin, icon_vertical_margin, icon_vertical_margin, icon_vertical_margin)
            holder.itemView.imageThumb.layoutParams = lp

            holder.itemView.imageThumbBg.visible(true)
            if (RC_UI.iconListBackgroundUrl != null) {
                var backGroundUrl = RC_UI.iconListBackgroundUrl
                // In BW style every "tint" in the URL becomes "bwstyle" and the backdrop is black;
                // otherwise the configured color is parsed, with "#000000" used when none is set.
                if (CityguidePrefs.useBWStyle) backGroundUrl = backGroundUrl?.replace("tint", "bwstyle")
                val backGroundColor = if (CityguidePrefs.useBWStyle) appContext.getETColor(R.color.black) else ColorsUtils.colorFromRGB(RC_UI.colors.iconListBackgroundColor ?: "#000000")
                holder.itemView.imageThumbBg.setImageDrawable(Icon(backGroundUrl, backGroundColor).drawable)
                // RC_UI insets are dp values converted by getDp; the zero padding set earlier
                // stops rows outside icon mode from keeping these insets.
                holder.itemView.imageThumb.setPadding(getDp(RC_UI.iconListInset.left),getDp(RC_UI.iconListInset.top),getDp(RC_UI.iconListInset.right),getDp(RC_UI.iconListInset.bottom))
                holder.itemView.imageThumbBg.setPadding(getDp(RC_UI.iconListBackgroundInset.left),getDp(RC_UI.iconListBackgroundInset.top),getDp(RC_UI.iconListBackgroundInset.right),getDp(RC_UI.iconListBackgroundInset.bottom))
            } else {
                // Without a background URL the backdrop view stays visible but empty.
                holder.itemView.imageThumbBg.setImageDrawable(null)
            }
        }

        val container: ConstraintLayout = holder.itemView.container
    }

    // Fields are joined with no separator and nulls become "null", so title "ab" with subtitle "c"
    // gives the same hash as "a" with "bc"; colors and icon mode are not included.
    override fun getHash(): String = "$titleText$subtitleText$thumbnailUrl$thumbnailPath$idString$statusText"

    // Both callbacks return false, so Glide still delivers the result or error to the target; they
    // only hide the progress bar.
    private fun defaultListenerBitmap(progressBar: View?)= object : RequestListener<Bitmap> {
        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            if (progressBar != null) progressBar.visibility = View.GONE
            return false
        }
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
            if (progressBar != null) progressBar.visibility = View.GONE
            return false
        }
    }
}

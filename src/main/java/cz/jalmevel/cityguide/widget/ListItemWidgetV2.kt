/*
 * Renders one list row from the widget_listitem_v2 layout: a title, an optional subtitle, a left
 * thumbnail or icon, a bubble and a trailing arrow. Callers set the public properties, and bind
 * copies them onto whichever recycled view holder it is given. Each bind first undoes what an
 * earlier binding may have left, such as a pending Glide load, a visible progress bar or stale
 * drawables. A non-blank thumbnailUrl takes priority over icon. The last bound holder is kept so
 * changeIconTo can swap the icon without a full rebind.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.RC_UI
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.pxToDp
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import kotlin.random.Random
import kotlinx.android.synthetic.main.widget_listitem_v2.view.*
import org.jetbrains.anko.dimen

/**
 * A negative id2 is replaced with Random.nextLong(), but id2Str still defaults to the original
 * value, so ListItemWidgetV2(-1) gets a random numeric id while its string id stays "-1".
 */
class ListItemWidgetV2(
    id2: Long,
    id2Str: String = id2.toString()
) :MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(if(id2<0)Random.nextLong() else id2,id2Str) {

    var titleText: String = ""
    var subtitleText: String = ""
    var showBubble: Boolean = false
    var hideLeftIcon: Boolean = false
    var icon: Icon? = null
    /**
     * Defaults to the theme's listItemTitleColor. Setting it to null makes bind leave the title
     * colour as the view already has it.
     */
    var titleTextColor: Int? = appContext.getThemeColor(R.attr.listItemTitleColor)
    /**
     * Null means bind never calls setTextColor on the subtitle.
     */
    var subtitleTextColor: Int? = null
    var thumbnailUrl: String?=null
    var thumbnailPath: String? =null
    /**
     * Applied as left and right padding of both text views in the thumbnail and no-image cases.
     * The icon branch replaces it with list_item_padding_text_icon.
     */
    var paddigBetweenViewsPx: Int = appContext.dimen(R.dimen.list_item_padding_text)
    override val viewLayoutId=R.layout.widget_listitem_v2
    var imageScaleType= ImageView.ScaleType.CENTER_CROP

    /**
     * Returned by getHash. It stays null unless a caller assigns it.
     */
    var hashForDiff:String? = null

    override fun getHash(): String? = hashForDiff

    /**
     * Set on every bind. Until the first bind it is null, so changeIconTo only stores the icon,
     * and bind applies it later.
     */
    var lastHolder: DynamicViewHolder?=null
    fun changeIconTo(icon: Icon){
        this.icon=icon
        lastHolder?.itemView?.let {
            it.findViewById<AppCompatImageView>(R.id.imageThumb)?.setImageDrawable(icon.drawable)
    }

    }

    /**
     * When true, bind hides imgArrow.
     */
    var hideArrowIconIcon=false

    var thumbnailTarget: CustomTarget<Bitmap>?=null

    /**
     * Steps run in a fixed order: reset, text and padding, then either the thumbnail or the icon
     * branch, then the visibility overrides for hideLeftIcon, the arrow and the subtitle, and
     * finally font scaling.
     */
    override fun bind(holder: DynamicViewHolder) {
        super.bindDefault(holder)
        lastHolder=holder

        holder.itemView.run {

            // Cancels any Glide request still targeting this ImageView. Without it, a load started
            // for the view's previous row could finish and overwrite this row's image.
            GlideApp.with(appContext).clear(this.findViewById<AppCompatImageView>(R.id.imageThumb))
            // Hidden by default; only the remote-thumbnail path shows it again.
            this.findViewById<ProgressBar>(R.id.progressBar)?.visibility=View.GONE
            this.findViewById<AppCompatImageView>(R.id.imageThumb).scaleType=imageScaleType


            // A title spanning several lines leaves room for only one subtitle line
            this.findViewById<TextView>(R.id.textTitle).viewTreeObserver
                .addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener { override fun onPreDraw(): Boolean {
                    // Removing itself makes the check run once per draw pass after this bind,
                    // although every bind registers a fresh listener.
                    textTitle.viewTreeObserver.removeOnPreDrawListener(this)
                    // lineCount is only valid after layout, which is why this runs in onPreDraw
                    // after the text is set below. A title that wraps to 2 lines limits the
                    // subtitle to 1 line; a single-line title allows 2.
                    if (textTitle.lineCount > 1) {
                        textSubtitle.maxLines = 1
                    } else {
                        textSubtitle.maxLines = 2
                    }
                    // Returning true lets the pending frame draw.
                    return true
                } })

            bubbleCardView.visible(showBubble)

            this.findViewById<TextView>(R.id.textTitle).text=titleText
            titleTextColor?.let { this.findViewById<TextView>(R.id.textTitle).setTextColor(it) }
            this.findViewById<TextView>(R.id.textTitle).setPadding(paddigBetweenViewsPx,0,paddigBetweenViewsPx,0)
            this.findViewById<TextView>(R.id.textSubtitle).setPadding(paddigBetweenViewsPx,0,paddigBetweenViewsPx,0)
            subtitleTextColor?.let {   this.findViewById<TextView>(R.id.textSubtitle).setTextColor(it) }

            // Hidden here; only the icon branch shows it again.
            imageThumbBg.visible(false)


            // A blank URL counts as absent, so the row falls through to the icon branch.
            if(!thumbnailUrl.isNullOrBlank()){
                // Tints the indeterminate spinner with the theme's primary colour.
                this.findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.setColorFilter(
                    appContext.getThemeColor(R.attr.primaryEtColor),
                    PorterDuff.Mode.SRC_IN)
                this.findViewById<ProgressBar>(R.id.progressBar).visibility=View.VISIBLE
                val marginNormal = appContext.resources.getDimension(R.dimen.list_item_thumbnail_vertical_margin).toInt()
                val marginLeft = appContext.resources.getDimension(R.dimen.list_item_thumbnail_left_margin).toInt()
                (this.findViewById<AppCompatImageView>(R.id.imageThumb).layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(marginLeft,marginNormal,marginNormal,marginNormal)
                // Assigning layoutParams back triggers a layout request, so the margins changed
                // just above take effect.
                this.findViewById<AppCompatImageView>(R.id.imageThumb).layoutParams = (this.findViewById<AppCompatImageView>(R.id.imageThumb).layoutParams as? ViewGroup.MarginLayoutParams)
                if (thumbnailUrl!!.startsWith("placeholder://")){
                    val placeholderName = thumbnailUrl!!.substring("placeholder://".length)
                    this.findViewById<AppCompatImageView>(R.id.imageThumb).setImageResource(R.drawable.placeholder)
                    this.findViewById<ProgressBar>(R.id.progressBar).visible(false)
                }else{
                    // Clears the recycled bitmap so the previous row's image does not show while
                    // the new one loads.
                    this.findViewById<AppCompatImageView>(R.id.imageThumb).setImageDrawable(null)

                    // When PreparatorUtils yields a model, it is loaded with a placeholder
                    // drawable. Otherwise the raw URL is loaded with no placeholder, so the view
                    // stays empty until the load succeeds or the error drawable appears.
                    val imageToLoad = PreparatorUtils.getImageToLoadByGlide(thumbnailUrl)
                    if (imageToLoad != null) {
                        // Scales to 65dp wide with the original height, caches on disk but
                        // bypasses the memory cache. The listener hides the spinner on success and
                        // on failure alike.
                        GlideApp.with(appContext)
                            .asBitmap()


                            .load(imageToLoad)
                            .apply(RequestOptions.fitCenterTransform().diskCacheStrategy(DiskCacheStrategy.ALL).override(65.dp,Target.SIZE_ORIGINAL))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true)
                            .placeholder(cz.jalmevel.et_kutils.R.drawable.placeholder)
                            .error(cz.jalmevel.et_kutils.R.drawable.placeholder)
                            .listener(defaultListenerBitmap(this.findViewById<ProgressBar>(R.id.progressBar)))
                            .into(this.findViewById<AppCompatImageView>(R.id.imageThumb))
                    } else {
                        GlideApp.with(appContext)
                            .asBitmap()


                            .load(thumbnailUrl!!)
                            .apply(RequestOptions.fitCenterTransform().diskCacheStrategy(DiskCacheStrategy.ALL).override(65.dp,Target.SIZE_ORIGINAL))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true)



                            .error(cz.jalmevel.et_kutils.R.drawable.placeholder)

                            .listener(defaultListenerBitmap(this.findViewById<ProgressBar>(R.id.progressBar)))
                            .into(this.findViewById<AppCompatImageView>(R.id.imageThumb))

                    }
                    this.findViewById<AppCompatImageView>(R.id.imageThumb).setPadding(listOf(0))
                }
            }else
            if (icon != null) {
                // The icon branch uses its own text padding and margins in place of the thumbnail
                // ones.
                val paddigBetweenViewsIcon = appContext.dimen(R.dimen.list_item_padding_text_icon)
                this.findViewById<TextView>(R.id.textTitle).setPadding(paddigBetweenViewsIcon,0,paddigBetweenViewsIcon,0)
                this.findViewById<TextView>(R.id.textSubtitle).setPadding(paddigBetweenViewsIcon,0,paddigBetweenViewsIcon,0)
                val marginNormal = appContext.resources.getDimension(R.dimen.list_item_icon_vertical_margin).toInt()
                val marginLeft = appContext.resources.getDimension(R.dimen.list_item_icon_left_margin).toInt()
                (this.findViewById<AppCompatImageView>(R.id.imageThumb).layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(marginLeft,marginNormal,marginNormal,marginNormal)
                this.findViewById<AppCompatImageView>(R.id.imageThumb).layoutParams = (this.findViewById<AppCompatImageView>(R.id.imageThumb).layoutParams as? ViewGroup.MarginLayoutParams)
                imageThumbBg.visible(true)

                // In black-and-white style, every "tint" in the background URL becomes "bwstyle"
                // (".../tint/bg.png" becomes ".../bwstyle/bg.png") and the colour becomes black.
                // Otherwise the configured colour is used, falling back to "#000000" when none is
                // set.
                if(RC_UI.iconListBackgroundUrl!=null){
                    var iconListBackgroundUrl = RC_UI.iconListBackgroundUrl
                    if(CityguidePrefs.useBWStyle){
                        iconListBackgroundUrl=iconListBackgroundUrl?.replace("tint","bwstyle")
                    }
                    val colorBg= when(CityguidePrefs.useBWStyle){
                        true->getETColor(appContext,R.color.black)
                        else->ColorsUtils.colorFromRGB(RC_UI.colors.iconListBackgroundColor?:"#000000")
                    }
                    // Inset values are in dp and are converted to pixels here.
                    imageThumbBg.setPadding(
                        RC_UI.iconListBackgroundInset.left.dp,
                        RC_UI.iconListBackgroundInset.top.dp,
                        RC_UI.iconListBackgroundInset.right.dp,
                        RC_UI.iconListBackgroundInset.bottom.dp)
                    imageThumbBg.setImageDrawable(
                        Icon(iconListBackgroundUrl,colorBg).drawable
                    )
                }else{
                    // Clears any background left from an earlier binding when none is configured.
                    imageThumbBg.setImageDrawable(null)
                }

                // The icon sits inside its background with the configured dp insets as padding.
                this.findViewById<AppCompatImageView>(R.id.imageThumb).setPadding(
                    (RC_UI.iconListInset.left.dp),
                    (RC_UI.iconListInset.top.dp),
                    (RC_UI.iconListInset.right.dp),
                    (RC_UI.iconListInset.bottom.dp))
                this.findViewById<AppCompatImageView>(R.id.imageThumb)
                    .setImageDrawable(icon!!.drawable)
            }

            // Overrides both image branches by hiding the image and its background and fixing the
            // row at 65dp high. The else case never re-shows imageThumbBg, so its visibility stays
            // as set earlier in bind.
            if(hideLeftIcon){
                imageThumb.visible(false)
                imageThumbBg.visible(false)
                this.findViewById<ConstraintLayout>(R.id.container).layoutParams.height=65.dp
            }else{
                imageThumb.visible(true)
                this.findViewById<ConstraintLayout>(R.id.container).layoutParams.height=ViewGroup.LayoutParams.WRAP_CONTENT
            }

            imgArrow.visible(!hideArrowIconIcon)

            // An empty subtitle only hides the view; its old text is left in place.
            if(subtitleText.length>0){
                textSubtitle.visible(true)
                this.findViewById<TextView>(R.id.textSubtitle).text=subtitleText
            }else{
                textSubtitle.visible(false)
            }
            val layout: ConstraintLayout? =this.findViewById<ConstraintLayout>(R.id.container)
            // Text sizes are read from dimens in pixels, converted to dp and applied as sp, so the
            // user's font scale is added on top.
            if(RC.hasScalableFont){
                this.findViewById<TextView>(R.id.textTitle).setTextSize(TypedValue.COMPLEX_UNIT_SP, appContext.resources.getDimension(R.dimen.text_normal).pxToDp)
                this.findViewById<TextView>(R.id.textSubtitle).setTextSize(TypedValue.COMPLEX_UNIT_SP, appContext.resources.getDimension(R.dimen.text_small).pxToDp)
            }
        }


    }

    /**
     * Both callbacks return false, so Glide still sets the bitmap or error drawable on the target
     * itself. The listener only hides the spinner, and it tolerates a null progress bar.
     */
    private fun defaultListenerBitmap(progressBar: View?) = object : RequestListener<Bitmap> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>?,
                isFirstResource: Boolean
            ): Boolean {
                if (progressBar != null) {
                    progressBar.visibility = View.GONE
                }
                return false
            }

            override fun onResourceReady(
                resource: Bitmap?,
                model: Any?,
                target: Target<Bitmap>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                if (progressBar != null) {
                    progressBar.visibility = View.GONE
                }
                return false
            }
        }
}

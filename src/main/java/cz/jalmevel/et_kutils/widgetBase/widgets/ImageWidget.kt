/*
 * An image row that loads from the first source that is set, in this order: a drawable resource, a
 * bitmap, then a non-blank URL. Otherwise the image is cleared. A URL is loaded through Glide with
 * a progress bar that is shown until Glide reports success or failure. Height and scale type are
 * applied on every bind, because the holder may be recycled from another image row.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import cz.jalmevel.et_kutils.R

/**
 * An image from a drawable resource, a bitmap or a URL, [heightPx] high (wrap content when not set).
 */
class ImageWidget(idString: String = "") : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>(idString) {

    override val viewLayoutId: Int = R.layout.widget_image

    var url: String? = null

    @DrawableRes
    var drawableRes: Int? = null
    var bitmap: Bitmap? = null
    var heightPx: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    var scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val image = holder.itemView.findViewById<AppCompatImageView>(R.id.image)
        val progress = holder.itemView.findViewById<ProgressBar>(R.id.progressBar)
        // The height is reassigned each bind so a recycled view does not keep another row's
        // height.
        image.layoutParams = image.layoutParams.apply { height = heightPx }
        image.scaleType = scaleType
        // The spoken description comes from the base widget's accessibilityContentDescription.
        image.contentDescription = accessibilityContentDescription
        val res = drawableRes
        if (res != null) {
            progress.visibility = View.GONE
            image.setImageResource(res)
        } else if (bitmap != null) {
            progress.visibility = View.GONE
            image.setImageBitmap(bitmap)
        } else if (!url.isNullOrBlank()) {
            // The progress bar stays visible until one of the listener callbacks below hides it.
            progress.visibility = View.VISIBLE
            Glide.with(image.context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.placeholder)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        progress.visibility = View.GONE
                        // Returning false lets Glide still put the error placeholder into the
                        // view.
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        progress.visibility = View.GONE
                        // Returning false lets Glide set the loaded drawable into the view itself.
                        return false
                    }
                })
                .into(image)
        } else {
            progress.visibility = View.GONE
            // Clears an image a recycled view might still show.
            image.setImageDrawable(null)
        }
    }
}

/*
 * Binds one list row that shows a title and a thumbnail, taking the image either from an in-memory
 * Icon drawable or from a source derived from iconUrl and loaded through Glide. Callers set the
 * public properties first, and bind reads them again each time the row is bound, so the last
 * values set before binding are what the row shows.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import cz.jalmevel.cityguide.DefaultBitmapListener
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class ListItemWidgetPoi : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    /**
     * Applied only when non-null; with null the title TextView keeps whatever colour it already
     * has.
     */
    var titleTextColor: Int? = null
    override val viewLayoutId = R.layout.widget_listitem_poi

    var titleText: String = ""
    /**
     * When set, this wins over iconUrl and no Glide request is made.
     */
    var icon: Icon? = null
    var iconUrl:String = ""
    var iconTintColor:Int? = null


    /**
     * Each property is written into the row on every bind, because recycled rows still carry the
     * previous item's views.
     */
    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        super.bindDefault(holder)
        val itemView = holder.itemView
        itemView.findViewById<TextView>(R.id.textTitle).text = titleText
        titleTextColor?.let { itemView.findViewById<TextView>(R.id.textTitle).setTextColor(it) }

        // In the else branch the bitmap is centre-cropped and then given rounded corners, cached
        // on disk but not in memory, and shows the placeholder both while loading and on error,
        // while the progress bar is handed to DefaultBitmapListener.
        if(icon!=null){
            // A recycled row's pending load and progress bar go first.
            GlideApp.with(getAppContext()).clear(itemView.findViewById<AppCompatImageView>(R.id.imageThumb))
            itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            // Glide's clear above also stops an older request from overwriting this drawable when
            // it finishes late.
            itemView.findViewById<AppCompatImageView>(R.id.imageThumb).setImageDrawable(icon!!.drawable)
        }else{
            // Remote/local image: show the progress bar until the listener hides it
            itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            // If no loadable source is derived from iconUrl, no request is started and the
            // progress bar goes again.
            PreparatorUtils.getImageToLoadByGlide(iconUrl)?.let {GlideApp.with(getAppContext())
                .asBitmap()
                .load(it)
                .transform(CenterCrop(), RoundedCorners(getDp(10)))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .placeholder(cz.jalmevel.et_kutils.R.drawable.placeholder)
                .error(cz.jalmevel.et_kutils.R.drawable.placeholder)
                .listener(DefaultBitmapListener.instance(itemView.findViewById<ProgressBar>(R.id.progressBar)))
                .into(itemView.findViewById<AppCompatImageView>(R.id.imageThumb))
            } ?: run { itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE }
        }


        val container = itemView.findViewById<ConstraintLayout>(R.id.container)
    }
}

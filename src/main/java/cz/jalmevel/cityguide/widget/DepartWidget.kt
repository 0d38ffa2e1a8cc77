/*
 * Binds one list row built from widget_listitem: it sets the title and subtitle texts, optional
 * text colors and side padding, then fills the thumbnail. A nonzero drawable resource id is shown
 * directly with the tint; otherwise the icon URL is mapped to a local file path and loaded as a
 * bitmap by Glide while a progress bar is visible. The listener from defaultListenerBitmap hides
 * that bar once the load succeeds or fails. bind reads the current property values each time it
 * runs.
 */
package cz.jalmevel.cityguide.widget

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class DepartWidget(
	id:Long = -1
):MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(id, id.toString()){

	var itemGuid:Long? = null

	var titleText = ""
	var subtitleText = ""
	var titleTextColor:Int? = null
	var subtitleTextColor:Int? = null

	@DrawableRes
	var iconRes:Int? = null
	var iconUrl = ""
	var iconTintColor:Int? = null

	/**
	 * Used as left and right padding on both text views; vertical padding is set to zero.
	 */
	var paddigBetweenViewsPx:Int = getDp(16)

	override val viewLayoutId: Int = R.layout.widget_listitem

	@SuppressLint("SetTextI18n")
	override fun bind(holder:DynamicViewHolder) {
		bindDefault(holder)

		holder.itemView.apply {

			//TITLE
			findViewById<TextView>(R.id.textTitle).apply {
				text = titleText
				// A null color leaves the view's current text color unchanged.
				titleTextColor?.let {
					setTextColor(it)
				}
				setPadding(paddigBetweenViewsPx, 0, paddigBetweenViewsPx, 0)
			}

			//SUBTITLE
			findViewById<TextView>(R.id.textSubtitle).apply {
				setPadding(paddigBetweenViewsPx, 0, paddigBetweenViewsPx, 0)
				subtitleTextColor?.let {
					setTextColor(it)
				}
				// A resource id of 0 counts as absent, so the row falls back to loading iconUrl.
				if (iconRes!=null && iconRes!=0) {
					holder.itemView.findViewById<AppCompatImageView>(R.id.imageThumb).apply {
						setImageDrawable(getETDrawable(getAppContext(), iconRes!!, iconTintColor))
					}
					text = subtitleText
				} else {
					// Shown before the path lookup; only the listener or the no-path branch hides
					// it again.
					holder.itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
					// When no local path is returned, no load is started: the progress bar goes
					// and a recycled row's image is cleared.
					PreparatorUtils.getLocalFilePath(this@DepartWidget.iconUrl)?.let {
						GlideApp.with(getAppContext())
							.asBitmap()
							.load(it)
							.apply {
								diskCacheStrategy(DiskCacheStrategy.ALL)
								// The bitmap stays in Glide's disk cache but not its memory cache,
								// so each bind decodes it again from disk.
								skipMemoryCache(true)
								placeholder(cz.jalmevel.et_kutils.R.drawable.placeholder)
								error(cz.jalmevel.et_kutils.R.drawable.placeholder)
								listener(defaultListenerBitmap(holder.itemView.findViewById<ProgressBar>(R.id.progressBar)))
							}
							.into(holder.itemView.findViewById<AppCompatImageView>(R.id.imageThumb))
					} ?: run {
						holder.itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
						holder.itemView.findViewById<AppCompatImageView>(R.id.imageThumb).setImageDrawable(null)
					}

					text = subtitleText
				}
			}

			findViewById<ConstraintLayout>(R.id.container).apply {

			}
		}
	}

	private fun defaultListenerBitmap(progressBar:View?) = object : RequestListener<Bitmap> {
		override fun onLoadFailed(e:GlideException?, model:Any?, target:Target<Bitmap>?, isFirstResource:Boolean):Boolean {
			progressBar?.visibility = View.GONE
			// Returning false lets Glide go on as usual: it shows the error drawable on failure
			// and the bitmap on success.
			return false
		}
		override fun onResourceReady(resource:Bitmap?, model:Any?, target:Target<Bitmap>?, dataSource:DataSource?, isFirstResource:Boolean):Boolean {
			progressBar?.visibility = View.GONE
			return false
		}
	}
}

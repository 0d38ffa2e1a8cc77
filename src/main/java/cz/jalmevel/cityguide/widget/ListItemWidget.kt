/*
 * Renders a list row with a title, a subtitle and a thumbnail icon into a dynamic widget view
 * holder. bind sets the texts, colors and horizontal padding, then draws an optional shared
 * background image behind the thumbnail and the thumbnail itself. A preset Icon is drawn directly.
 * Otherwise the icon is loaded from the local file path of iconUrl through Glide while a progress
 * bar shows, and a request listener hides the bar once loading ends.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC_UI
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

/**
 * The numeric id also serves as the id string, so the default -1 gives the string "-1" to every
 * widget built without an id.
 */
class ListItemWidget(id : Long = -1L) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(id, id.toString()) {

	var titleText: String = ""
	var subtitleText: String = ""
	var iconUrl: String = ""
	var titleTextColor: Int? = null
	var subtitleTextColor: Int? = null
	var itemGuid: Long? = null
	/**
	 * Used as both left and right padding of title and subtitle; 16.dp turns 16 dp into pixels
	 * when the widget is created.
	 */
	var paddigBetweenViewsPx: Int = 16.dp
	override val viewLayoutId: Int = R.layout.widget_listitem


	/**
	 * When set, this drawable is shown directly and iconUrl is not loaded.
	 */
	var icon: Icon? = null

	override fun bind(holder: DynamicViewHolder) {
		super.bindDefault(holder)

		val v = holder.itemView

		v.findViewById<TextView>(R.id.textTitle).text = titleText
		titleTextColor?.let { v.findViewById<TextView>(R.id.textTitle).setTextColor(it) }

		v.findViewById<TextView>(R.id.textTitle)
			.setPadding(paddigBetweenViewsPx, 0, paddigBetweenViewsPx,0)
		v.findViewById<TextView>(R.id.textSubtitle)
			.setPadding(paddigBetweenViewsPx, 0, paddigBetweenViewsPx,0)

		subtitleTextColor?.let {
			v.findViewById<TextView>(R.id.textSubtitle).setTextColor(it)
		}

		// The background image takes its own inset from RC_UI.iconListBackgroundInset; the else
		// branch sets null so no earlier drawable stays on the view.
		if (c.iconBackgroundIconUrl != null) {
			v.findViewById<AppCompatImageView>(R.id.imageThumbBg).setPadding(RC_UI.iconListBackgroundInset.left.dp, RC_UI.iconListBackgroundInset.top.dp, RC_UI.iconListBackgroundInset.right.dp, RC_UI.iconListBackgroundInset.bottom.dp)
			v.findViewById<AppCompatImageView>(R.id.imageThumbBg).setImageDrawable(Icon(c.iconBackgroundIconUrl).drawable)
		} else
			v.findViewById<AppCompatImageView>(R.id.imageThumbBg).setImageDrawable(null)


		v.findViewById<AppCompatImageView>(R.id.imageThumb).setPadding(RC_UI.iconListInset.left.dp, RC_UI.iconListInset.top.dp, RC_UI.iconListInset.right.dp, RC_UI.iconListInset.bottom.dp)

		icon?.let {
			v.findViewById<AppCompatImageView>(R.id.imageThumb).setImageDrawable(it.drawable)
		} ?: run {
			// Shown before the load starts; only the request listener below hides it again.
			v.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

			// If getLocalFilePath returns null, no load starts, the thumbnail keeps its current
			// drawable and the progress bar stays visible.
			PreparatorUtils.getLocalFilePath(this.iconUrl)?.let {
				val glide = GlideApp.with(appContext)
					.asBitmap()
					.load(it)

				// Results are cached on disk but skip the memory cache; the same placeholder
				// covers both loading and error states.
				glide.diskCacheStrategy(DiskCacheStrategy.ALL)
				glide.skipMemoryCache(true)
				glide.placeholder(cz.jalmevel.et_kutils.R.drawable.placeholder)
				glide.error(cz.jalmevel.et_kutils.R.drawable.placeholder)

				glide.listener(v.findViewById<ProgressBar>(R.id.progressBar).defaultListenerBitmap())

				glide.into(v.findViewById<ImageView>(R.id.imageThumb))
			}
		}

		v.findViewById<TextView>(R.id.textSubtitle).text = subtitleText

		v.findViewById<ConstraintLayout>(R.id.container)
	}

	// Hides the given progress bar once the bitmap has loaded or failed.
	private fun View?.defaultListenerBitmap(): RequestListener<Bitmap> {
		val progressBar = this

		return object : RequestListener<Bitmap> {
			override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
				progressBar?.visibility = View.GONE
				// Returning false lets Glide still deliver the bitmap to the target ImageView
				// instead of treating the event as handled here.
				return false
			}

			override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
				// Returning false here lets Glide show the error placeholder after the progress
				// bar is hidden.
				progressBar?.visibility = View.GONE
				return false
			}
		}
	}
}

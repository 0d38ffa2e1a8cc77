/*
 * Shows a picked local image or a remote image inside a dynamic widget and reports picks,
 * deletions and taps to a delegate. The image picker library calls onImagesChosen or onError as a
 * callback, and onImagesChosen stores the chosen path, notifies the delegate and calls refresh.
 * refresh rebinds the holder saved by the last bind, so it does nothing until bind has run once.
 * bind prefers imagePath over imageUrl, toggles the delete icon, action button and subtitle, and
 * paints a rounded background.
 */
package cz.jalmevel.cityguide.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

class ImagePickWidget2
	@JvmOverloads
	constructor(private val context: Context = appContext, idString: String = "") : MyDynamicWidget<DynamicViewHolder>(-1, idString), ImagePickerCallback {

	// Local path of the most recently chosen image; when non-null it wins over imageUrl in bind,
	// and the delete icon clears it.
	var imagePath: String? = null
	var imageUrl: String? = null
	var showDelete: Boolean = false
	var delegate: IImagePicker2Delegate? = null
	var btnOnClick: View.OnClickListener? = null
	override val viewLayoutId: Int = cz.jalmevel.et_kutils.R.layout.widget_pick_image
	// Holder from the latest bind call, kept so refresh can rebind after a pick or a delete; null
	// before the first bind.
	private var lastHolder: DynamicViewHolder? = null
	// Color resource id resolved through getETColor at bind time; set to null, the background
	// drawable gets no fill color.
	var fillColor : Int? = cz.jalmevel.et_kutils.R.color.gray_background

	override fun onError(errorText: String) {
		Toast.makeText(context, appContext.getString(cz.jalmevel.et_kutils.R.string.failed_to_pick_kutils), Toast.LENGTH_SHORT).show()
	}

	override fun onImagesChosen(images: List<ChosenImage>?) {

		var thumb = ""

		// With several images each pass overwrites the last, so only the final image's paths
		// survive; a null or empty list keeps the earlier imagePath and passes an empty thumbnail.
		images?.forEach {
			imagePath = it.originalPath
			thumb = it.thumbnailPath
		}

		delegate?.photoChanged(imagePath, thumb)
		refresh()
	}

	fun refresh() {
		lastHolder?.let { bind(it) }
	}

	override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
		super.bindDefault(holder)

		lastHolder = holder

		val v = holder.itemView

		v.findViewById<AppCompatImageView>(R.id.deleteImageView).visible(showDelete)
		// Clearing imagePath before refresh makes the view fall back to imageUrl, which is not
		// cleared here and is only handed to onDelete.
		v.findViewById<AppCompatImageView>(R.id.deleteImageView).setOnClickListener {
			imagePath = null
			refresh()
			delegate?.photoChanged(null, null)
			delegate?.onDelete(imageUrl)
		}
		v.findViewById<ImageView>(R.id.image).setOnClickListener { delegate?.onClick(imagePath, imageUrl); delegate?.dataClick() }

		imagePath?.let {
			Glide.with(v.context).load(it).into(v.findViewById<ImageView>(R.id.image))
			v.findViewById<TextView>(R.id.subtitleTextView).visibility = View.GONE
		} ?: run {
			Glide.with(v.context).load(imageUrl).into(v.findViewById<ImageView>(R.id.image))
			if (imageUrl?.isNotBlank() == true) {
				v.findViewById<TextView>(R.id.subtitleTextView).visibility = View.GONE
			} else
				v.findViewById<TextView>(R.id.subtitleTextView).visibility = View.VISIBLE
		}

		v.findViewById<AppCompatImageButton>(R.id.btn).setOnClickListener(btnOnClick)
		// The button appears only when a click listener exists and neither a URL nor a local path
		// is set; after a delete with imageUrl still set, it stays hidden.
		v.findViewById<AppCompatImageButton>(R.id.btn).visible(btnOnClick != null && imageUrl == null && imagePath == null)
		v.findViewById<TextView>(R.id.subtitleTextView).visible(btnOnClick != null && imageUrl == null && imagePath == null)

		val gd = GradientDrawable()

		fillColor?.let {
			gd.setColor(v.context.getETColor(it))
		}
		gd.cornerRadius = 10f.dp

		v.findViewById<FrameLayout>(R.id.contentFrameLayout).background = gd
	}
}

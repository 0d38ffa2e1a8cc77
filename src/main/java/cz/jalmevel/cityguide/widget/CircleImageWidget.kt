/*
 * Binds a widget that shows one image with an optional caption, set up entirely through its public
 * properties before bind runs. bind first applies size and scale type to the image, then loads
 * either the drawable resource or the URL, then shows or hides the caption, and finally sets or
 * clears the click listener. Each if branch sets, and its else branch resets, the same view state,
 * so a reused view ends up reflecting only the current property values.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.annotation.ColorRes

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.GlideUtils
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

import kotlinx.android.synthetic.main.widget_circle_image.view.*

class CircleImageWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId: Int
        get() = R.layout.widget_circle_image

    // When non-null it takes priority over url, which bind then ignores.
    var drawableRes: Int? = null
    var url = ""
    // Raw pixel values written straight into the image's layout params; the default width fills
    // the parent.
    var heightPx = 200
    var widthPx = ViewGroup.LayoutParams.MATCH_PARENT
    var text = ""
    var textAligment = Gravity.CENTER
    var gravity = Gravity.LEFT
    var textSizePx = getDp(18f)
    @ColorRes
    var textColorRes = R.color.white
    @ColorRes
    var textBackgroundColorRes = R.color.colorAccent
    var textAllCaps = false
    var scaleType = ImageView.ScaleType.CENTER_CROP

    var typeface: Typeface? = null

    var linkColor = R.color.white

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val v = holder.itemView

        v.photo.scaleType = scaleType
        v.photo.layoutParams.height = heightPx
        v.photo.layoutParams.width = widthPx


        //load photo
        if (drawableRes != null) {
            // The progress bar is handed to GlideUtils, so its visibility in this branch is left
            // to that helper.
            GlideUtils.load(drawableRes!!, v.photo, v.photoProgressBar, holder.itemView.context.applicationContext, true)
        }
        else {
            // An empty or failing url shows the placeholder, cropped to a circle; the progress bar
            // is hidden right away because nothing here waits for the load to finish.
            GlideApp.with(getAppContext())
                .load(url)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .circleCrop()
                .fallback(R.drawable.placeholder)
                .into(v.photo)
            v.photoProgressBar.visible(false)
        }

        //text
        if (text.isNotEmpty()) {
            v.subtitleTextView.visibility = View.VISIBLE
            v.subtitleTextView.text = text
            // The unit is pixels, so textSizePx must already be in pixels.
            v.subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            v.subtitleTextView.gravity = textAligment
            v.subtitleTextView.setTextColor(holder.itemView.context.applicationContext.getETColor(this@CircleImageWidget.textColorRes))
            v.subtitleTextView.background = holder.itemView.context.applicationContext.getETDrawable(this@CircleImageWidget.textBackgroundColorRes)
        }
        else {
            // GONE rather than INVISIBLE, so an empty caption takes up no space.
            v.subtitleTextView.visibility = View.GONE
        }

        // onClickListener is inherited; resetting both the listener and the clickable flag when it
        // is null stops a reused view from keeping an earlier item's handler.
        if (onClickListener != null) {
            v.contentLinearLayout.isClickable = true
            v.contentLinearLayout.setOnClickListener(onClickListener)
        }
        else {
            v.contentLinearLayout.isClickable = false
            v.contentLinearLayout.setOnClickListener(null)
        }

    }
}

/*
 * Shows a horizontal, paged strip of image cards built from a list of SliderItem values. bind sets
 * the row height and attaches a new ImagePagerAdapter, passing in the list and the styling fields.
 * The adapter inflates one card per item with its texts, image and click handler, and removes the
 * card when the pager drops it. The styling numbers are copied into the adapter, so changes only
 * take effect after the next bind.
 */
package cz.jalmevel.cityguide.widget

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.load.engine.DiskCacheStrategy

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.GlideUtils
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class SlideWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    /**
     * When null, bind leaves whatever adapter the pager already has.
     */
    var list: ArrayList<SliderItem>? = null
    override val viewLayoutId = R.layout.widget_slide
    var heightPx: Int = LinearLayout.LayoutParams.WRAP_CONTENT
    var cornerRadiusPx = getDp(0f).toFloat()
    var spaceBetwenImagesPx = getDp(0)
    /**
     * Fraction of the pager's width that one page takes; 0.4 shows 1 / 0.4 = 2.5 cards at once.
     */
    var pageWidthPercent = 0.4f
    var textGravity = Gravity.CENTER_VERTICAL

    /**
     * Only one image source is used, checked in this order: imagegRes, then path, then url;
     * onClick is set on the whole card.
     */
    data class SliderItem(
        var topText: String = "",
        var bottomText: String = "",
        var imagegRes: Int? = null,
        var url: String? = null,
        var path: String? = null,
        var onClick: View.OnClickListener? = null
    )


    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {

        /**
         * Mutates and reassigns the existing params, so the item view must already have layout
         * params; reassigning also triggers a new layout pass.
         */
        holder.itemView.layoutParams = holder.itemView.layoutParams.apply {
            height = heightPx
        }

        list?.let {
            // A new adapter on every bind, so all pages are inflated again from the current list.
            holder.itemView.findViewById<ViewPager>(R.id.viewPager).adapter = ImagePagerAdapter(it, cornerRadiusPx,spaceBetwenImagesPx,pageWidthPercent,textGravity)
        }
    }

    class ImagePagerAdapter(val listImagesRes:ArrayList<SliderItem>, val cornerRadiusPx:Float, val spaceBetweenImagesPx:Int, val pageWidth: Float = 0.4f, val textGravity : Int = Gravity.CENTER_VERTICAL) : PagerAdapter() {

        /**
         * instantiateItem returns the page view itself as the key, so identity is the correct
         * match.
         */
        override fun isViewFromObject(view: View, obj: Any) = obj === view
        override fun getCount() = listImagesRes.size
        override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
            container.removeView(view as View)
        }

        override fun getPageWidth(position: Int): Float = pageWidth

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // With a null root, the layout_ attributes on the inflated root are not applied.
            val v = LayoutInflater.from(container.context)
                .inflate(R.layout.slider_view, null)

            v.findViewById<CardView>(R.id.cardView).radius = cornerRadiusPx
            // Only the first page gets a left margin; every page gets a right one
            if(position==0){
                (v.findViewById<CardView>(R.id.cardView).layoutParams as? FrameLayout.LayoutParams)?.apply {
                    // Example with 8 px: the first card gets 8 px on both sides and later cards
                    // only 8 px on the right, so the strip starts 8 px in and every gap is 8 px,
                    // not 16.
                    leftMargin = spaceBetweenImagesPx
                }
            }
            (v.findViewById<CardView>(R.id.cardView).layoutParams as? FrameLayout.LayoutParams)?.apply {
                rightMargin = spaceBetweenImagesPx
            }
            v.findViewById<LinearLayout>(R.id.textLinearLayout)?.gravity = textGravity

            // Whitespace-only text counts as blank and hides the view.
            if(listImagesRes[position].topText.isBlank()){
                visible(v.findViewById<TextView>(R.id.topTextView),false)
            }else{
                visible(v.findViewById<TextView>(R.id.topTextView),true)
                v.findViewById<TextView>(R.id.topTextView).text = listImagesRes[position].topText
            }

            // Always assigned, even when empty; this view is never hidden.
            v.findViewById<TextView>(R.id.bottomTextView).text = listImagesRes[position].bottomText
            // Image source priority: resource, then local file path, then URL
            val imagegRes = listImagesRes[position].imagegRes
            if (imagegRes != null) {
                GlideUtils.load(imagegRes, v.findViewById<AppCompatImageView>(R.id.appCompactImageView), null, getAppContext(), true)
            } else {
                // If getLocalFilePath returns null, nothing is loaded and url is not tried
                // instead.
                if(listImagesRes[position].path?.isNotBlank() == true){
                    PreparatorUtils.getLocalFilePath(listImagesRes[position].path!!)?.let {
                        GlideApp.with(getAppContext())
                            .asBitmap()
                            .load(it)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true)
                            .placeholder(cz.jalmevel.et_kutils.R.drawable.placeholder)
                            .error(cz.jalmevel.et_kutils.R.drawable.placeholder)
                            .into(v.findViewById<AppCompatImageView>(R.id.appCompactImageView))
                    }
                } else if(listImagesRes[position].url?.isNotBlank() == true) {
                    // Reached only when imagegRes is null and path is null or blank.
                    GlideUtils.load(listImagesRes[position].url ?: "", v.findViewById<AppCompatImageView>(R.id.appCompactImageView), null, getAppContext(), true)
                }
            }

            v.findViewById<CardView>(R.id.cardView).setOnClickListener(listImagesRes[position].onClick)
            // The returned view is the key that isViewFromObject and destroyItem later receive.
            container.addView(v)
            return v
        }
    }
}

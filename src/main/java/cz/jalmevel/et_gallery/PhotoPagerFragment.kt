/*
 * newInstance packs the photo list, the selected id and the caption flag into the arguments
 * bundle, and the private getters read them back from the bundle on every access. onViewCreated
 * hands the list to the inner PhotoAdapter, which inflates one page per position. Each page starts
 * a Glide load whose PhotoLoadListener receives that page's caption and progress views.
 */
package cz.jalmevel.et_gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import cz.jalmevel.et_kutils.R
import java.io.File
import java.io.Serializable

/**
 * A full-screen gallery: the photos side by side in a pager, opened on the selected one. Each photo is
 * loaded from its local [Photo.path] or its [Photo.url]; the selected photo's title fades in as a caption
 * once it has loaded (when captions are shown).
 */
class PhotoPagerFragment : Fragment() {

    /**
     * Must stay Serializable so that the list can be stored with putSerializable.
     */
    class Photo : Serializable {
        /**
         * Compared with the selected id to choose the start page. A null id never matches.
         */
        var id: Long? = null
        var title: String? = null
        var url: String? = null
        var path: String? = null
    }

    companion object {
        private const val ARG_PHOTOS = "ARG_PHOTOS"
        private const val ARG_SELECTED_ID = "ARG_SELECTED_ID"
        private const val ARG_SHOW_CAPTIONS = "ARG_SHOW_CAPTIONS"
        /**
         * Serves both as the delay before the fade and as its duration. The caption starts
         * appearing after 300 ms and is fully opaque at 600 ms.
         */
        private const val CAPTION_DELAY_MS = 300L

        fun newInstance(photos: ArrayList<Photo>, selectedPhotoId: Long, showCaptions: Boolean): PhotoPagerFragment =
            PhotoPagerFragment().apply {
                arguments = Bundle().apply {
                    // Takes an ArrayList because putSerializable needs a Serializable value.
                    putSerializable(ARG_PHOTOS, photos)
                    putLong(ARG_SELECTED_ID, selectedPhotoId)
                    putBoolean(ARG_SHOW_CAPTIONS, showCaptions)
                }
            }
    }

    /**
     * A missing argument, or a value that is not a list, gives an empty list and so an empty
     * pager.
     */
    @Suppress("UNCHECKED_CAST")
    private val photos: List<Photo>
        get() = (arguments?.getSerializable(ARG_PHOTOS) as? ArrayList<Photo>).orEmpty()

    private val selectedId: Long
        get() = arguments?.getLong(ARG_SELECTED_ID) ?: 0L

    private val showCaptions: Boolean
        get() = arguments?.getBoolean(ARG_SHOW_CAPTIONS) ?: false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_photo_pager, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pager = view.findViewById<ViewPager>(R.id.photoViewPager)
        val list = photos
        pager.adapter = PhotoAdapter(list)
        // If no photo matches, the result is -1 and the pager stays on the first page. For
        // example, ids 5, 7 and 9 with 7 selected give start page 1.
        val start = list.indexOfFirst { it.id == selectedId }
        if (start >= 0) pager.currentItem = start
    }

    /**
     * Shows [title] in [caption], fading it in after a short delay.
     */
    fun transationPostDelay(caption: TextView, title: String) {
        // With captions off, the caption keeps the GONE state set in instantiateItem.
        if (!showCaptions) return
        // Alpha is set to 0 before the view becomes visible, so the caption does not flash at full
        // opacity before the fade.
        caption.alpha = 0f
        caption.text = title
        caption.visibility = View.VISIBLE
        caption.postDelayed({ caption.animate().alpha(1f).setDuration(CAPTION_DELAY_MS).start() }, CAPTION_DELAY_MS)
    }

    private inner class PhotoAdapter(private val list: List<Photo>) : PagerAdapter() {
        override fun getCount(): Int = list.size

        /**
         * instantiateItem returns the page view itself as the key, so an identity check is enough
         * and destroyItem can cast the key to View.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = LayoutInflater.from(container.context).inflate(R.layout.page_photo, container, false)
            val photo = list[position]
            val image = page.findViewById<ImageView>(R.id.photoImageView)
            val progress = page.findViewById<ProgressBar>(R.id.photoProgressBar)
            val caption = page.findViewById<TextView>(R.id.photoCaptionTextView)
            // The caption is hidden and the progress bar shown until the load listener acts.
            caption.visibility = View.GONE
            progress.visibility = View.VISIBLE
            // A non-blank local path wins and is loaded as a File. Otherwise the url is used,
            // which may be null.
            val source: Any? = photo.path?.takeIf { it.isNotBlank() }?.let { File(it) } ?: photo.url
            Glide.with(this@PhotoPagerFragment)
                .load(source)
                .error(R.drawable.placeholder)
                .listener(PhotoLoadListener(photo, selectedId, this@PhotoPagerFragment, caption, progress))
                .into(image)
            // The page has to be added to the container here, because the pager displays only
            // children added this way.
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Removes the page when the pager drops it, using the same view that instantiateItem
            // returned.
            container.removeView(obj as View)
        }
    }
}

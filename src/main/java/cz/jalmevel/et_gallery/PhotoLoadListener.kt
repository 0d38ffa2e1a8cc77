/*
 * Glide load listener for one pager photo: on either success or failure it hides the progress bar,
 * and only when this photo's id equals selectedId and its title is non-null it passes the caption
 * view and title to the fragment's transationPostDelay.
 */
package cz.jalmevel.et_gallery

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class PhotoLoadListener(
        private val photo: PhotoPagerFragment.Photo,
        private val selectedId: Long,
        private val fragment: PhotoPagerFragment,
        private val txtCaption: TextView,
        private val progressBar: ProgressBar) : RequestListener<Drawable> {

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        if (photo.id == selectedId && photo.title != null)
            fragment.transationPostDelay(txtCaption, photo.title!!)
        progressBar.visibility = View.GONE
        return false
    }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        if (photo.id == selectedId && photo.title != null)
            fragment.transationPostDelay(txtCaption, photo.title!!)
        progressBar.visibility = View.GONE
        // Returning false in both callbacks leaves Glide to set the drawable or error state on the
        // target itself.
        return false
    }
}

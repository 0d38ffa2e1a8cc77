package cz.jalmevel.cityguide

import android.graphics.Bitmap
import android.view.View
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * The Glide listener of image widgets: hides their progress bar when the bitmap is ready or failed
 * and reports a failure. Returns false so Glide still sets the bitmap or the error placeholder.
 */
object DefaultBitmapListener {
    fun instance(progressBar: View?, onFailed: (() -> Unit)? = null): RequestListener<Bitmap> {
        return object : RequestListener<Bitmap> {
            override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                progressBar?.visibility = View.GONE
                return false
            }

            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                progressBar?.visibility = View.GONE
                onFailed?.invoke()
                return false
            }
        }
    }
}

/*
 * Wraps Glide loads built through GlideApp so that a URL, a resource id or any model reaches an
 * ImageView or SimpleTarget in one call. Each loader sets disk caching, the placeholder drawable
 * for loading and error, and a listener, then starts the load with into or submit, since options
 * added afterwards miss that load. The default listeners only hide an optional progress view when
 * a load succeeds or fails.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target

object GlideUtils {
    /**
     * The future from submit() is dropped, so the listener is the only way the caller receives the
     * Drawable or the failure.
     */
    fun fetch(url: String, listener: RequestListener<Drawable>, appContext: Context) {
        GlideApp.with(appContext).load(url).listener(listener).submit()
    }

    /**
     * The default listener is built from this call's progressBar, so passing a custom listener
     * leaves hiding progressBar to the caller.
     */
    fun loadIntoBitmap(
        url: String,
        simpleTargetBitmap: SimpleTarget<Bitmap>,
        progressBar: View? = null,
        appContext: Context,
        withPlaceholder: Boolean = true,
        listener: RequestListener<Bitmap> = defaultListenerBitmap(progressBar)
    ) {
        val request = GlideApp.with(appContext).asBitmap().load(url)
        request.diskCacheStrategy(DiskCacheStrategy.ALL)
        // With the memory cache skipped, each call decodes again from the disk cache or the
        // network.
        request.skipMemoryCache(true)
        if (withPlaceholder) {
            request.placeholder(R.drawable.placeholder)
        }
        // The error image is set even when withPlaceholder is false.
        request.error(R.drawable.placeholder)
        request.listener(listener)
        request.into(simpleTargetBitmap)
    }

    /**
     * Same steps as loadIntoBitmap, but the result is decoded as a Drawable into view, with a disk
     * strategy the caller chooses.
     */
    fun load(
        url: String,
        view: ImageView,
        progressBar: View? = null,
        appContext: Context,
        withPlaceholder: Boolean = true,
        listener: RequestListener<Drawable> = defaultListener(progressBar),
        cacheStrategy: DiskCacheStrategy = DiskCacheStrategy.ALL
    ) {


        val request = GlideApp.with(appContext).load(url)
        request.diskCacheStrategy(cacheStrategy)
        request.skipMemoryCache(true)
        request.listener(listener)
        if (withPlaceholder) {
            request.placeholder(R.drawable.placeholder)
        }
        request.error(R.drawable.placeholder)
        request.into(view)
    }

    fun load(
        res: Int,
        view: ImageView,
        progressBar: View? = null,
        appContext: Context,
        withPlaceholder: Boolean = true,
        listener: RequestListener<Drawable> = defaultListener(progressBar)
    ) {
        val request = GlideApp.with(appContext).load(res)
        request.diskCacheStrategy(DiskCacheStrategy.ALL)
        request.skipMemoryCache(true)
        request.listener(listener)
        if (withPlaceholder)
            request.placeholder(R.drawable.placeholder)

        request.error(R.drawable.placeholder)
        request.into(view)
    }

    /* Simply shortcut for glide loading
    Return glide request with ability to apply some transformations which weren't in reusable builders
     */
    fun loadImageToView(obj: Any, imageView: ImageView, progressBar: View? = null, placeHolderRes: Int? = R.drawable.placeholder, applyBlock: (GlideRequest<Bitmap>) -> Unit): GlideRequest<Bitmap> {
        // Unlike the load overloads, this keeps the memory cache enabled; a null placeHolderRes
        // sets neither a placeholder nor an error image.
        val builder: GlideRequest<Bitmap> = GlideApp
            .with(getAppContext())
            .asBitmap()
            .load(obj)

        with(builder) {
            diskCacheStrategy(DiskCacheStrategy.ALL)
            placeHolderRes?.let {
                placeholder(it)
                error(it)
            }

            // applyBlock runs after the defaults, so it can override them, but a listener it sets
            // is replaced below because listener() replaces earlier listeners.
            applyBlock.invoke(builder)
            listener(defaultListenerBitmap(progressBar))
            into(imageView)
        }
        // The builder is returned after into has started the load, so options applied to it later
        // do not affect this load.
        return builder
    }

    /**
     * Same flow as loadImageToView, delivering the Bitmap to simpleTarget.
     */
    fun loadImageToTarget(obj: Any, simpleTarget: SimpleTarget<Bitmap>, progressBar: View? = null, placeHolderRes: Int? = R.drawable.placeholder, applyBlock: (GlideRequest<Bitmap>) -> Unit): GlideRequest<Bitmap> {
        val builder: GlideRequest<Bitmap> = GlideApp
            .with(getAppContext())
            .asBitmap()
            .load(obj)

        with(builder) {
            diskCacheStrategy(DiskCacheStrategy.ALL)
            placeHolderRes?.let {
                placeholder(it)
                error(it)
            }

            applyBlock.invoke(builder)
            listener(defaultListenerBitmap(progressBar))
            into(simpleTarget)
        }
        return builder
    }

    /**
     * Returning false from both callbacks lets Glide still put the resource or error drawable on
     * the target; a null progressBar makes them do nothing else.
     */
    private fun defaultListener(progressBar: View?) = object : RequestListener<Drawable> {
        override fun onResourceReady(
            resource: Drawable,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            if (progressBar != null) {
                progressBar.visibility = View.GONE
            }
            return false
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>?,
            isFirstResource: Boolean
        ): Boolean {
            if (progressBar != null) {
                progressBar.visibility = View.GONE

            }
            return false
        }

    }

    /**
     * Bitmap counterpart of defaultListener: the default for loadIntoBitmap and always used by the
     * loadImageTo functions.
     */
    private fun defaultListenerBitmap(progressBar: View?) = object : RequestListener<Bitmap> {
        override fun onResourceReady(
            resource: Bitmap,
            model: Any?,
            target: Target<Bitmap>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            if (progressBar != null) {
                progressBar.visibility = View.GONE
            }
            return false
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Bitmap>?,
            isFirstResource: Boolean
        ): Boolean {
            if (progressBar != null) {
                progressBar.visibility = View.GONE

            }
            return false
        }

    }
}

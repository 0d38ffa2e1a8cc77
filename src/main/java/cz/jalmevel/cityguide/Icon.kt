package cz.jalmevel.cityguide

import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.et_kutils.appContext
import timber.log.Timber

/**
 * An icon named by the content: "assets://name" (a PNG in the assets, name.png; the OPEN and
 * ACTIVE states use name_open.png / name_active.png when present), an http(s) URL (loaded through
 * Glide off the main thread; on the main thread only what Glide has cached), or a bare drawable or
 * asset name. The tint colours the whole icon.
 */
class Icon(val url: String? = null, @ColorInt val tintColor: Int? = null, var state: IconStateType = IconStateType.DEFAULT) {

    /** The icon's drawable, null when it cannot be found. */
    val drawable: Drawable?
        get() {
            val url = url ?: return null
            val drawable = when {
                url.startsWith(ASSETS) -> fromAssets(url.removePrefix(ASSETS))
                url.startsWith("http://") || url.startsWith("https://") -> fromUrl(url)
                else -> fromResource(url) ?: fromAssets(url)
            } ?: return null
            tintColor?.let { drawable.mutate().colorFilter = PorterDuffColorFilter(it, PorterDuff.Mode.SRC_IN) }
            return drawable
        }

    private fun fromAssets(name: String): Drawable? {
        val suffix = when (state) {
            IconStateType.OPEN -> "_open"
            IconStateType.ACTIVE -> "_active"
            IconStateType.DEFAULT -> ""
        }
        val candidates = listOf("$name$suffix.png", "$name.png", name).distinct()
        for (file in candidates) {
            if (!assetExists(file)) continue
            return try {
                appContext.assets.open(file).use { BitmapDrawable(appContext.resources, BitmapFactory.decodeStream(it)) }
            } catch (e: Exception) {
                Timber.e(e, "Icon $file cannot be read")
                null
            }
        }
        return null
    }

    private fun fromResource(name: String): Drawable? {
        val id = appContext.resources.getIdentifier(name, "drawable", appContext.packageName)
        return if (id != 0) ContextCompat.getDrawable(appContext, id) else null
    }

    private fun fromUrl(url: String): Drawable? {
        return try {
            val request = Glide.with(appContext).load(url)
            if (Looper.myLooper() == Looper.getMainLooper()) null
            else request.submit().get()
        } catch (e: Exception) {
            Timber.e(e, "Icon $url cannot be loaded")
            null
        }
    }

    companion object {
        const val ASSETS = "assets://"

        /** Whether an asset file of this name is in the assets (its folder is listed). */
        fun assetExists(file: String): Boolean {
            val dir = file.substringBeforeLast('/', "")
            val name = file.substringAfterLast('/')
            return try {
                appContext.assets.list(dir)?.contains(name) == true
            } catch (e: Exception) {
                false
            }
        }
    }
}

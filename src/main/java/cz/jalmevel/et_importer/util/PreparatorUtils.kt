package cz.jalmevel.et_importer.util

import cz.jalmevel.et_kutils.appContext
import java.io.File

/**
 * Where the imported content's images are found. Paths are either "assets://name" (shipped in the
 * app's assets), absolute file paths, or paths relative to the app's files folder.
 */
object PreparatorUtils {

    private const val ASSETS_PREFIX = "assets://"

    /**
     * A uri string Glide and Uri.parse can load for a content path, or null for a blank path.
     * Example: "assets://pin" gives "file:///android_asset/pin.png", "img/1.jpg" gives
     * "file:///data/.../files/img/1.jpg".
     */
    fun getLocalFilePath(path: String?): String? {
        if (path.isNullOrBlank()) return null
        return when {
            path.startsWith(ASSETS_PREFIX) -> {
                // As with Icon: a name without extension is a PNG in the assets.
                val name = path.removePrefix(ASSETS_PREFIX)
                "file:///android_asset/" + if (name.contains('.')) name else "$name.png"
            }
            path.startsWith("file://") -> path
            path.startsWith("/") -> "file://$path"
            else -> "file://" + File(appContext.filesDir, path).absolutePath
        }
    }

    /**
     * What Glide should load for an image url: web urls as they are, content paths as local uris.
     * Null when there is nothing to load.
     */
    fun getImageToLoadByGlide(url: String?): Any? {
        if (url.isNullOrBlank()) return null
        return if (url.startsWith("http://") || url.startsWith("https://")) url else getLocalFilePath(url)
    }
}

package cz.jalmevel.cityguide.utils

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.observeOnce

/**
 * Links to items: a shared link carries the item's guid (parameter "guid", also inside a nested
 * "link" parameter); any other link opens the item whose url it is.
 */
object DeepLinkHandler {

    private fun guidOf(uri: Uri?): Long? {
        uri ?: return null
        val direct = try {
            uri.getQueryParameter("guid")?.toLongOrNull()
        } catch (e: UnsupportedOperationException) {
            null
        }
        if (direct != null) return direct
        val nested = try {
            uri.getQueryParameter("link")
        } catch (e: UnsupportedOperationException) {
            null
        }
        return nested?.let { guidOf(Uri.parse(it)) }
    }

    /**
     * Resolves the VIEW intent's link to an item guid and hands it to onResolved (null when no item
     * is found, which opens the app as usual).
     */
    fun handleDeeplink(activity: MainActivity, onResolved: (guid: Long?) -> Unit, intent: Intent) {
        val uri = intent.data
        val guid = guidOf(uri)
        if (guid != null || uri == null) {
            onResolved(guid)
            return
        }
        DB.itemDao().loadFullByUrls(listOf(uri.toString())).observeOnce { items ->
            onResolved(items.firstOrNull()?.guid)
        }
    }

    /** The link sharing the item: the dynamic-link URL with its guid, else the item's own url. */
    fun shareLink(item: ItemFull): String? {
        val base = RC.dynamicLink.url
        return if (!base.isNullOrBlank()) {
            Uri.parse(base).buildUpon().appendQueryParameter("guid", item.guid.toString()).build().toString()
        } else item.url
    }

    /** Opens the share sheet with the item's title and link; onDone runs once it is shown. */
    fun shareItem(activity: FragmentActivity, item: ItemFull, onDone: () -> Unit) {
        val text = listOfNotNull(item.title, shareLink(item)).joinToString("\n")
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, item.title)
            .putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)))
        onDone()
    }
}

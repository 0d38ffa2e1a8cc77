package cz.jalmevel.et_importer.data

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import cz.jalmevel.et_kutils.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import pl.gumyns.retrofit_progress.ProgressListener
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

/**
 * Imports the XML content database: downloads it from a url (reporting progress), parses it into
 * a tree of XmlElement, lets the app map the tree to its response (convert) and write it into its
 * Room database (save).
 */
abstract class PreparatorRepository<T> {

    /** The url imported when no other one is chosen. */
    abstract val defaultUrl: String

    /** The url import() downloads; the app may override it with a chosen source. */
    open suspend fun contentUrl(): String = defaultUrl

    /** Maps the parsed document to the app's response. */
    abstract fun convert(root: XmlElement): T

    /** Writes the response into the app's database. */
    abstract suspend fun save(response: T)

    /**
     * Downloads the document whole. A non-2xx answer throws ImportException with its HTTP code.
     * The listener gets bytes read so far and the content length (-1 when the server gives none).
     */
    suspend fun download(url: String, progressListener: ProgressListener? = null): ByteArray = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) {
                throw ImportException(response.code, "HTTP ${response.code} ${response.message}: $url")
            }
            val body = response.body ?: throw ImportException(response.code, "Empty body: $url")
            val contentLength = body.contentLength()
            val out = ByteArrayOutputStream()
            body.byteStream().use { input ->
                val buffer = ByteArray(8192)
                var total = 0L
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    total += n
                    progressListener?.update(total, contentLength)
                }
            }
            out.toByteArray()
        }
    }

    /**
     * Downloads, parses, converts and saves the document at url, and returns the response. Errors
     * are thrown: ImportException for HTTP errors, the parser's or converter's exception otherwise.
     */
    suspend fun importUrl(url: String, progressListener: ProgressListener? = null): T {
        val bytes = download(url, progressListener)
        val response = withContext(Dispatchers.Default) {
            convert(XmlElement.parse(ByteArrayInputStream(bytes)))
        }
        withContext(Dispatchers.IO) { save(response) }
        return response
    }

    /**
     * Imports url in the activity's scope; a relative url is taken from where the content comes
     * from (contentUrl). onDone gets the response and the url; onError the exception. Both are
     * called off the main thread.
     */
    fun importCustomUrl(url: String, activity: FragmentActivity, onDone: (T, String) -> Unit, onError: (Exception) -> Unit) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            importWithCallbacks(contentUrl().toHttpUrlOrNull()?.resolve(url)?.toString() ?: url, onDone, onError)
        }
    }

    /** Imports the current content url (see contentUrl). */
    fun import(activity: FragmentActivity, onDone: (T, String) -> Unit, onError: (Exception) -> Unit) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            importWithCallbacks(contentUrl(), onDone, onError)
        }
    }

    private suspend fun importWithCallbacks(url: String, onDone: (T, String) -> Unit, onError: (Exception) -> Unit) {
        val response = try {
            importUrl(url)
        } catch (e: Exception) {
            onError(e)
            return
        }
        onDone(response, url)
    }

    /** An HTTP failure of the download; code is the HTTP status. */
    class ImportException(val code: Int?, message: String?) : Exception(message)

    companion object {
        val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        /**
         * A forced update: tells the user to install the new version. The button opens the app's
         * store page; the dialog cannot be dismissed otherwise.
         */
        fun showUpdateDialog(activity: Activity, title: String?, text: String?) {
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.update_app_importer)) { _, _ ->
                    val id = activity.packageName
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
                    } catch (e: ActivityNotFoundException) {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
                    }
                }
                .create()
                .show()
        }
    }
}

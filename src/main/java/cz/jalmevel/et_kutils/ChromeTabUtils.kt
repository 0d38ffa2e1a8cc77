package cz.jalmevel.et_kutils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.ColorInt
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import timber.log.Timber

object ChromeTabUtils {

    /**
     * Opens [url] in a Custom Tab whose toolbar has [color]. A null [context] (e.g. a detached
     * fragment's activity) falls back to the app context; outside an activity the tab gets a new
     * task. Without any browser the url is not opened.
     */
    fun launch(url: String, @ColorInt color: Int, context: Context? = appContext) {
        val ctx = context ?: appContext
        val customTabsIntent = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder().setToolbarColor(color).build())
            .build()
        if (ctx !is Activity) customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            customTabsIntent.launchUrl(ctx, Uri.parse(url))
        } catch (e: ActivityNotFoundException) {
            Timber.w(e, "No browser for $url")
        }
    }
}

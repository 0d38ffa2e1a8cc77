package cz.jalmevel.cityguide.utils

import android.os.Build
import cz.jalmevel.et_kutils.appContext
import java.text.SimpleDateFormat
import java.util.Locale

/** Versions of the app and of its content. */
object Platform {

    @Suppress("DEPRECATION")
    fun getAppVersionCode(): Int {
        val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else info.versionCode
    }

    fun getAppVersionName(): String =
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: ""

    /**
     * The version of the content database: the folder after "output" in its url
     * (".../output/<version>/cs/database.xml"); for a "current" url, the time of the last import.
     */
    fun getDatabaseVersionName(url: String): String {
        val segments = url.substringBefore('?').split('/')
        val version = segments.indexOf("output").takeIf { it >= 0 }?.let { segments.getOrNull(it + 1) }
        if (version != null && version != "current") return version
        val updated = CityguidePrefs.getLastUpdateTime()
        return if (updated == 0L) "-" else SimpleDateFormat("d.M.yyyy HH:mm", Locale.getDefault()).format(updated)
    }
}

package cz.jalmevel.cityguide.fragment

import android.widget.Toast
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_importer.data.PreparatorRepository
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.fragments.IDevModeDelegate
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * What the settings rows run. The import callbacks are called off the main thread; they end the
 * loading state and rebuild the settings on the main thread.
 */

/** Switching the developer mode rebuilds the settings, so the debug rows appear or go. */
fun versionDevModeDelegate(f: SettingsFragment): IDevModeDelegate = object : IDevModeDelegate {
    override fun devModeChanged(enabled: Boolean) {
        f.activity?.runOnUiThread { f.showData() }
    }
}

/** A successful data update: the update time is stored and the settings are shown again. */
fun importFinished(f: SettingsFragment): (CityguidePreparatorResponse, String) -> Unit = { _, _ ->
    importDone(f)
}

private fun importDone(f: SettingsFragment) {
    CityguidePrefs.saveLastUpdateTime()
    f.activity?.runOnUiThread {
        f.hideLoading()
        Toast.makeText(appContext, "Data byla aktualizována", Toast.LENGTH_SHORT).show()
        f.showData()
    }
}

/** A failed data update: the loading state ends and the reason is shown. */
val SettingsFragment.importFailed: (Exception) -> Unit
    get() = { e ->
        activity?.runOnUiThread {
            hideLoading()
            Toast.makeText(appContext, "Aktualizace dat se nezdařila: ${e.message ?: e}", Toast.LENGTH_LONG).show()
        }
    }

/** Empties the content database; the settings are then rebuilt from what is left. */
suspend fun cleanDatabase(f: SettingsFragment) {
    App.database.clearAllTables()
    withContext(Dispatchers.Main) {
        f.hideLoading()
        Toast.makeText(appContext, "Databáze byla vymazána", Toast.LENGTH_SHORT).show()
        f.showData()
    }
}

/** Empties the content database and imports the XML document at url instead. */
suspend fun importDebugUrl(url: String, f: SettingsFragment) {
    App.database.clearAllTables()
    try {
        CityguidePreparatorRepository().importUrl(url)
    } catch (e: Exception) {
        f.importFailed(e)
        return
    }
    importDone(f)
}

/** The test version of the content feed lies beside the current one, under "test/output". */
suspend fun importFromTest(f: SettingsFragment) {
    importDebugUrl(c.preparatorUrl.replace("output", "test/output"), f)
}

/** Imports the given (test) update url into the content database. */
suspend fun updateFromTestUrl(url: String, f: SettingsFragment) {
    val activity = f.activity ?: return
    f.showLoading()
    val preparator: PreparatorRepository<CityguidePreparatorResponse> = CityguidePreparatorRepository()
    preparator.importCustomUrl(url, activity, importFinished(f), f.importFailed)
}

/** Connects to the content feed over HTTPS and tells whether its certificate is accepted. */
suspend fun certificateTest(f: SettingsFragment) {
    val result = withContext(Dispatchers.IO) {
        try {
            PreparatorRepository.client.newCall(Request.Builder().url(c.preparatorUrl).head().build()).execute().use {
                "Certifikát je v pořádku (HTTP ${it.code})"
            }
        } catch (e: Exception) {
            "Chyba certifikátu: ${e.message ?: e}"
        }
    }
    if (f.isAdded) Toast.makeText(appContext, result, Toast.LENGTH_LONG).show()
}

/**
 * The promo code the promo service has for this device (by its OneSignal id); when there is one,
 * a row opens it in the promo dialog.
 */
suspend fun loadPromo(model: MyDynamicWidgetListModel, f: SettingsFragment) {
    if (RC.promoUrl.isBlank()) return
    val userId = OneSignal.getDeviceState()?.userId ?: return
    val code = withContext(Dispatchers.IO) {
        try {
            PreparatorRepository.client.newCall(Request.Builder().url(RC.promoUrl + "?id=$userId").build()).execute().use {
                if (it.isSuccessful) it.body?.string()?.trim() else null
            }
        } catch (e: Exception) {
            null
        }
    }
    if (code.isNullOrEmpty()) return
    model.add(W.settingsTitleWidget("Promo"))
    model.add(W.roundedButton(code) {
        PromoDialog.newInstance(code).show(f.childFragmentManager, "promo_dialog")
    })
}

package cz.jalmevel.cityguide

import android.Manifest
import cz.jalmevel.cityguide.fragment.PromoDialog
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.defects.DefectConvertors
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import pub.devrel.easypermissions.EasyPermissions
import timber.log.Timber

/**
 * Imports the content database from the configured preparator url (the download progress shows
 * on the splash in dev builds). Success stores the update time and marks the database imported;
 * a failure is reported through handleXmlError. Either way the app goes on with what it has
 * (initAfterImport). The importer calls back on a background thread.
 */
suspend fun importBody(importer: CityguidePreparatorRepository, activity: MainActivity, initAfterImport: () -> Job) {
    importer.import(activity, { _, _ ->
        CityguidePrefs.saveLastUpdateTime()
        activity.dbImpoted = true
        initAfterImport()
    }, { code, msg ->
        activity.runOnUiThread { activity.handleXmlError(code, msg) }
        initAfterImport()
    }, activity.importerProgressListener)
}

/**
 * Geofencing needs the fine location. The permission request is posted to the main thread, which
 * the caller blocks until this body returns.
 */
fun requestLocationPermissionForGeofencingBody(activity: MainActivity) {
    val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    if (!EasyPermissions.hasPermissions(activity, *perms)) {
        activity.runOnUiThread {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.location_rationale), 1006, *perms)
        }
    }
}

/**
 * Opens an item by its guid, or a url the way section urls are opened.
 */
fun navigateToDetailCallback(guid: Long?, url: String?, activity: MainActivity): () -> Unit = {
    if (guid != null) {
        activity.navigator.navigateToDetail(itemGuid = guid)
    } else if (!url.isNullOrEmpty()) {
        activity.navigator.navigate(url)
    }
}

fun navigateToSectionCallback(sec: SectionBrief, activity: MainActivity): () -> Unit = {
    activity.navigator.navigate(sec)
}

/**
 * The response holds the user's defects (old ticketing); the one with the guid is opened.
 */
fun navigateToDefectCallback(response: ApiResponse<*>, guid: Long, activity: MainActivity): () -> Unit = {
    val body = (response as? ApiSuccessResponse<*>)?.body as? String
    val defect = body?.let { DefectConvertors().defectsFromJson(it) }?.firstOrNull { it.guid == guid }
    if (defect != null) {
        activity.navigator.navigateToDefect2(defect)
    } else {
        Timber.e("Defect $guid not found")
    }
}

/**
 * The promo service answers with the code meant for this device (empty when there is none); the
 * code is shown in the promo dialog.
 */
suspend fun handlePromoWithUserIdBody(resp: ApiResponse<*>, activity: MainActivity) {
    val code = ((resp as? ApiSuccessResponse<*>)?.body as? String)?.trim()
    if (code.isNullOrEmpty()) return
    withContext(Dispatchers.Main) {
        if (!activity.isFinishing && !activity.supportFragmentManager.isStateSaved) {
            PromoDialog.newInstance(code).show(activity.supportFragmentManager, "promo_dialog")
        }
    }
}

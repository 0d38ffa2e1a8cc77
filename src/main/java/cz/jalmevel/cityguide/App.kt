/*
 * Application subclass that picks the theme and logs a hash of each signing certificate. Unless it
 * runs in the ProcessPhoenix restart process, it then loads config, opens the database, sets
 * layout defaults and logging, routes OneSignal notification taps into MainActivity and schedules
 * a daily message worker. The companion holds config, database and Crashlytics as process-wide
 * singletons filled in initialize(). Config must be assigned before the database because the
 * database setup reads it. Notification taps reach MainActivity only as Intent extras keyed by the
 * DEEPLINK_* constants.
 */
package cz.jalmevel.cityguide

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log
import androidx.multidex.MultiDex
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.processphoenix.ProcessPhoenix
import com.mapbox.mapboxsdk.Mapbox
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.config.Config
import cz.jalmevel.cityguide.config.ConfigManager
import cz.jalmevel.cityguide.config.RemoteConfig
import cz.jalmevel.cityguide.preparator.CityguideDatabase
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.MessagesWorker
import cz.jalmevel.cityguide.utils.OneSignalHandler
import cz.jalmevel.cityguide.utils.PushNotificationService
import cz.jalmevel.cityguide.utils.PushNotificationUtils
import cz.jalmevel.cityguide.utils.ReleaseTree
import cz.jalmevel.et_kutils.BaseApp
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

class App : BaseApp() {

    /**
     * Set only in initialize(). Any read before that, or in the ProcessPhoenix restart process,
     * throws UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var database: CityguideDatabase
        lateinit var config: Config
        lateinit var firebaseCrashlytics: FirebaseCrashlytics
    }

    /**
     * Non-null once registerMessageWorker has enqueued in this App instance, so later calls skip
     * scheduling.
     */
    var messageOperation: Operation? = null

    override fun initialize() {
        super.initialize()
        if (CityguidePrefs.useBWStyle)
            setTheme(R.style.AppThemeBlackAndWhite)
        else
            setTheme(R.style.AppTheme)

        // Each certificate is hashed with SHA, Base64-encoded with default flags and logged at
        // error level. Any exception is only logged, so startup goes on.
        try {
            val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            for (signature in info.signatures) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                val sign = String(Base64.encode(md.digest(), 0))
                Log.e("MY KEY HASH:", sign)
            }
        } catch (e: Exception) {
            Log.e("MY KEY HASH:", e.toString())
        }

        // Everything below is skipped in the restart process, so the companion fields stay unset
        // there.
        if (ProcessPhoenix.isPhoenixProcess(this)) return

        checkVersionUpgrade()

        PushNotificationService.callPeriodicalUpdate()

        // database & config
        config = ConfigManager.getConfigClass(this)
        RemoteConfig.parseConfig()
        // The database is built from bundled assets only when not under test, not in debug mode
        // and config.useAssetsForDb is true.
        database = CityguideDatabase.getPreparatorDatabase(applicationContext, !isRunningTest() && !DevPrefs.debugMode && config.useAssetsForDb)
        firebaseCrashlytics = FirebaseCrashlytics.getInstance()

        Defaults.paddingLeft = getDp(16)
        Defaults.paddingRight = getDp(16)
        Defaults.paddingTop = getDp(16)
        Defaults.paddingBottom = getDp(16)

        /**
         *  Enable Timber
         */
        val tree = if (DevPrefs.isDevOrDebug()) Timber.DebugTree() else ReleaseTree()
        tree.let {
            Timber.plant(it)
        }

        // OneSignal is set up for any id except the literal "none". PushNotificationUtils startup
        // below runs either way.
        if (c.oneSignalId != "none") {
            OneSignal.initWithContext(this)
            println("XXXX userId: ${OneSignal.getDeviceState()?.userId}")
            OneSignal.setAppId(c.oneSignalId!!)
            OneSignal.setNotificationOpenedHandler { result ->
                result.notification.additionalData?.let {
                    // A missing guid gives an empty string, so toLong throws and the id comes from
                    // jsonItem instead. For example, jsonItem {"id":42} gives 42, while a blank or
                    // malformed jsonItem gives 0.
                    val guid = try {
                        it.optString("guid").toLong()
                    } catch (e: Exception) {
                        // fall back to the id of the attached JSON item
                        val jsonString = it.optString("jsonItem")
                        if (jsonString.isNullOrBlank()) 0L
                        else {
                            try {
                                JSONObject(jsonString).optLong("id")
                            } catch (e: JSONException) {
                                0L
                            }
                        }
                    }
                    val type = it.optInt("itemType", -1)
                    // With a null fallback, a missing url, ticket_id or survey_id stays null, and
                    // the check below relies on that.
                    val url = it.optString("url", null)

                    val ticketId = it.optString("ticket_id", null)
                    val surveyId = it.optString("survey_id", null)

                    // Any usable target opens MainActivity with all five extras; for example, guid
                    // 0 with a ticket_id still deep-links. A payload with none of them, or with no
                    // additionalData at all, shows only the title and body.
                    if (guid > 0 || url != null || ticketId != null || surveyId != null) {
                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
                        // the Application context.
                        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(DEEPLINK_ITEM_GUID, guid)
                            .putExtra(DEEPLINK_ITEM_TYPE, type)
                            .putExtra(DEEPLINK_ITEM_URL, url)
                            .putExtra(DEEPLINK_TICKET_ID, ticketId)
                            .putExtra(DEEPLINK_SURVEY_ID, surveyId)
                        startActivity(intent)
                    } else {
                        showSimpleMsg(result.notification.title ?: "", result.notification.body ?: "")
                    }
                } ?: run {
                    showSimpleMsg(result.notification.title ?: "", result.notification.body ?: "")
                }
            }
            OneSignal.setLocationShared(false)
            OneSignalHandler.handleOnAppStart()
        }
        PushNotificationUtils.handleOnAppStart()
        CityguidePrefs.saveLastLaunched()

        registerMessageWorker()
        Mapbox.getInstance(appContext, c.mapBoxApiKey)
    }

    /**
     * Calls versionUpgrade when no version is stored or the stored one is not 0, with isFirstRun
     * true only for null. It then always records the version through setLastVersion.
     */
    private fun checkVersionUpgrade() {
        if ((CityguidePrefs.lastVersion == null) || (CityguidePrefs.lastVersion != 0)) {
            versionUpgrade(CityguidePrefs.lastVersion, 0, CityguidePrefs.lastVersion == null)
        }
        CityguidePrefs.setLastVersion()
    }

    fun versionUpgrade(oldVersionCode: Int?, newVersionCode: Int, isFirstRun: Boolean) {
    }

    /**
     * Null notification texts arrive here as empty strings.
     */
    fun showSimpleMsg(title: String, message: String) {
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(DEEPLINK_ITEM_TITLE, title)
            .putExtra(DEEPLINK_ITEM_BODY, message)
            .let { startActivity(it) }

    }

    /**
     * Enqueues at most once per App instance; the unique name plus KEEP keeps a single 24-hour
     * job and its schedule, run only with a network connection.
     */
    fun registerMessageWorker() {
        Timber.i("Registering silent update(${messageOperation == null})")
        // Saved on every call, even when the worker is already registered and nothing is enqueued.
        CityguidePrefs.setLastPlannedUpdate()
        if (messageOperation == null) {
            val request: PeriodicWorkRequest
                    = PeriodicWorkRequest.Builder(MessagesWorker::class.java, 24, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
                .addTag("messageWorker")
                .build()

            messageOperation = WorkManager.getInstance().enqueueUniquePeriodicWork("messageWorker",
                ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installed right after super so that classes in secondary dex files can load on
        // pre-Lollipop devices.
        MultiDex.install(this)
    }
}

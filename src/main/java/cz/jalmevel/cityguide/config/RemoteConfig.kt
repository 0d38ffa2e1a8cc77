/*
 * The defaults map feeds two paths: Firebase gets it through setDefaultsAsync when config is first
 * used, and local mode reads it directly. getString picks the source by c.useOnlyLocalRC and fills
 * in "{base}". getBoolean, getLong and getJson all build on getString. parseConfig copies every
 * value into the private-set properties and pushes some into EventsConfig and DefectsConfig.
 * App.config must already be set before any read, and the properties keep their Kotlin initial
 * values until parseConfig has run.
 */
package cz.jalmevel.cityguide.config

import cz.jalmevel.et_kutils.events.EventsConfig
import cz.jalmevel.et_kutils.defects.DefectsConfig
import cz.jalmevel.cityguide.utils.CityguidePrefs
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.c
import timber.log.Timber

/**
 * Values that can change without a new app version. They live in Firebase Remote Config; the
 * local defaults below are used until a fetch brings others, and always when the config says
 * useOnlyLocalRC. parseConfig() reads them into the properties (read through `RC` / `RC_UI`).
 * Grouped values are JSON objects. "{base}" in a default URL stands for Config.clientBaseUrl.
 */
object RemoteConfig {

    /**
     * These four keys are read on demand by the extension functions at the end of the file, not by
     * parseConfig.
     */
    const val CONFIG_VERSION = "config_version"
    const val MINIMAL_VERSION_CODE = "minimal_version_code"
    const val NEW_VERSION_TITLE = "new_version_title"
    const val NEW_VERSION_TEXT = "new_version_text"

    /**
     * Values are typed Any for Firebase's defaults. Local mode turns them into text with toString,
     * so 0L becomes "0" and true becomes "true".
     */
    val defaults: Map<String, Any> = mapOf(
        CONFIG_VERSION to "local",
        MINIMAL_VERSION_CODE to 0L,
        NEW_VERSION_TITLE to "Nová verze",
        NEW_VERSION_TEXT to "Je k dispozici nová verze aplikace. Prosím aktualizujte ji.",
        "has_scalable_font" to false,
        "has_beacons" to false,
        "has_leave_app_dialog" to false,
        "has_old_ticketing" to false,
        "has_favorites" to true,
        "hac_color_switch" to true,
        "promo_url" to "",
        "bus_positions_url" to "{base}/api/mhd/positions",
        "parking_capacity_url" to "{base}/api/parking/capacity",
        "trafic_info_url" to "{base}/api/traffic/info",
        "default_absolute_base_url" to "{base}",
        "old_surveys_url" to "{base}/api/surveys/old",
        "events_url" to "{base}/api/events",
        "general" to """{"customerId":"pribram","mppBaseUrl":"{base}/mpp"}""",
        "old_ticketing" to """{"url":"{base}/api/defects","hasEmail":true,"categories":["Komunikace","Osvětlení","Zeleň","Odpady","Ostatní"]}""",
        "reservation" to """{"url":"{base}/api/reservation","phoneRequired":false}""",
        "ticketing" to """{"infoText":null,"hasPhoneNumber":true,"phoneNumberRequired":false}""",
        "eshop" to """{"hasCustomPayment":true}""",
        "nia" to """{"serviceProviderBaseUrl":"{base}/nia"}""",
        "feelings" to """{"hasPhotos":true}""",
        "dynamic_link" to """{"url":null}""",
        "ui" to """{"colors":{},"iconListInset":{},"iconListBackgroundInset":{}}"""
    )

    /**
     * Being lazy, the Firebase instance is created on first access. getString reaches it only when
     * useOnlyLocalRC is false.
     */
    val config: FirebaseRemoteConfig by lazy {
        FirebaseRemoteConfig.getInstance().apply { setDefaultsAsync(defaults) }
    }

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    /**
     * These initial values hold only until the first parseConfig. Until then hasFavorites reads
     * false, even though its default is true.
     */
    var hasScalableFont: Boolean = false
        private set
    var hasBeacons: Boolean = false
        private set
    var hasLeaveAppDialog: Boolean = false
        private set
    var hasOldTicketing: Boolean = false
        private set
    var hasFavorites: Boolean = false
        private set
    var hacColorSwitch: Boolean = false
        private set
    var promoUrl: String = ""
        private set
    var busPositionsUrl: String? = null
        private set
    var parkingCapacityUrl: String? = null
        private set
    var traficInfoUrl: String? = null
        private set
    var defaultAbsoluteBaseUrl: String = ""
        private set
    var oldSurveysUrl: String = ""
        private set
    var general: General = General()
        private set
    var oldTicketing: OldTicketing = OldTicketing()
        private set
    var reservation: Reservation = Reservation()
        private set
    var ticketing: Ticketing = Ticketing()
        private set
    var eshop: Eshop = Eshop()
        private set
    var nia: Nia = Nia()
        private set
    var feelings: Feelings = Feelings()
        private set
    var dynamicLink: DynamicLink = DynamicLink()
        private set
    var ui: UI = UI()
        private set

    /** A value as text: the local default, or Firebase's (which falls back to the default). */
    fun getString(key: String): String {
        // In local mode a key missing from defaults reads as "".
        val raw = if (c.useOnlyLocalRC) defaults[key]?.toString() ?: "" else config.getString(key)
        return raw.replace("{base}", c.clientBaseUrl.trimEnd('/'))
    }

    /**
     * Only "true", in any letter case, gives true; a blank or any other text gives false.
     */
    fun getBoolean(key: String): Boolean = getString(key).toBoolean()

    /**
     * Blank or non-numeric text gives 0.
     */
    fun getLong(key: String): Long = getString(key).toLongOrNull() ?: 0L

    /**
     * T::class.java is the raw class. A JSON null gives the default, and so does a parse error,
     * which is also logged. Fields missing from the JSON take the Kotlin constructor defaults, so
     * a "reservation" value without "url" gives url "".
     */
    private inline fun <reified T> getJson(key: String, default: T): T {
        return try {
            moshi.adapter(T::class.java).fromJson(getString(key)) ?: default
        } catch (e: Exception) {
            Timber.e(e, "Remote config value $key cannot be read")
            default
        }
    }

    /** Reads every value again (after a fetch). */
    fun parseConfig() {
        hasScalableFont = getBoolean("has_scalable_font")
        hasBeacons = getBoolean("has_beacons")
        hasLeaveAppDialog = getBoolean("has_leave_app_dialog")
        hasOldTicketing = getBoolean("has_old_ticketing")
        hasFavorites = getBoolean("has_favorites")
        hacColorSwitch = getBoolean("hac_color_switch")
        promoUrl = getString("promo_url")
        // A blank URL becomes null, so readers test presence with a null check. "{base}" alone
        // never yields blank here, because the path remains.
        busPositionsUrl = getString("bus_positions_url").ifBlank { null }
        parkingCapacityUrl = getString("parking_capacity_url").ifBlank { null }
        traficInfoUrl = getString("trafic_info_url").ifBlank { null }
        defaultAbsoluteBaseUrl = getString("default_absolute_base_url")
        oldSurveysUrl = getString("old_surveys_url")
        // This is a side effect on another module's config, repeated on every parse.
        EventsConfig.sendUrl = getString("events_url")
        general = getJson("general", General())
        oldTicketing = getJson("old_ticketing", OldTicketing())
        // New defects go to the old ticketing's url, under the id its list is asked for.
        DefectsConfig.sendUrl = oldTicketing.url.ifBlank { null }
        // The lambda is stored, not called, so the instance id is read each time DefectsConfig
        // uses it.
        DefectsConfig.userIdProvider = { CityguidePrefs.getInstanceIdFromToken() }
        reservation = getJson("reservation", Reservation())
        ticketing = getJson("ticketing", Ticketing())
        eshop = getJson("eshop", Eshop())
        nia = getJson("nia", Nia())
        feelings = getJson("feelings", Feelings())
        dynamicLink = getJson("dynamic_link", DynamicLink())
        ui = getJson("ui", UI())
    }

    class General(val customerId: String = "", val mppBaseUrl: String? = null)

    class OldTicketing(val url: String = "", val hasEmail: Boolean = false, val categories: List<String> = emptyList()) {
        /**
         * The trim avoids a double slash: "…/api/defects/" gives "…/api/defects/list". An empty
         * url gives "/list".
         */
        fun listUrl(): String = "${url.trimEnd('/')}/list"
    }

    /**
     * All three endpoints are built from one url in the same way: trailing slashes are trimmed,
     * then a fixed path is appended.
     */
    class Reservation(val url: String = "", val phoneRequired: Boolean = false) {
        fun daysUrl(): String = "${url.trimEnd('/')}/days"
        fun termsUrl(): String = "${url.trimEnd('/')}/terms"
        fun sendUrl(): String = "${url.trimEnd('/')}/send"
    }

    class Ticketing(val infoText: String? = null, val hasPhoneNumber: Boolean = false, val phoneNumberRequired: Boolean = false)

    class Eshop(val hasCustomPayment: Boolean = false)

    class Nia(val serviceProviderBaseUrl: String = "")

    class Feelings(val hasPhotos: Boolean = false)

    class DynamicLink(val url: String? = null)

    /** Looks of the lists and tiles (colours as "RRGGBB" or "#RRGGBB", insets in dp). */
    class UI(
        val colors: Colors = Colors(),
        val iconContactCardBackgroundUrl: String? = null,
        val iconListBackgroundUrl: String? = null,
        val iconListInset: Inset = Inset(),
        val iconListBackgroundInset: Inset = Inset()
    )

    class Colors(
        val iconContactCardColor: String? = null,
        val iconContactCardBackgroundColor: String? = null,
        val iconListColor: String? = null,
        val iconListBackgroundColor: String? = null,
        private val dashboardTileBackgroundColor: String? = null
    ) {
        fun getDashboardTileBackgroundColor(): String? = dashboardTileBackgroundColor
    }

    /**
     * The default "ui" JSON gives empty inset objects, so every side is 0 unless Firebase sends
     * values.
     */
    class Inset(val left: Int = 0, val top: Int = 0, val right: Int = 0, val bottom: Int = 0)
}

/** Installed versions below this code must update (the splash shows the update dialog). */
val RemoteConfig.minimalVersionCode: Int
    get() = getLong(RemoteConfig.MINIMAL_VERSION_CODE).toInt()

class NewVersionTexts(val title: String?, val text: String?)

/**
 * Both texts are read through getString on each call, so they never depend on parseConfig having
 * run.
 */
fun RemoteConfig.newVersionTexts(): NewVersionTexts =
    NewVersionTexts(getString(RemoteConfig.NEW_VERSION_TITLE), getString(RemoteConfig.NEW_VERSION_TEXT))

/**
 * In local mode this returns "local".
 */
fun RemoteConfig.getConfigVersion(): String = getString(RemoteConfig.CONFIG_VERSION)

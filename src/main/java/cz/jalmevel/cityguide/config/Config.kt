package cz.jalmevel.cityguide.config

import androidx.annotation.DrawableRes
import cz.jalmevel.cityguide.widget.BasicDashboardWidget

/**
 * The app's build-time settings. A town's flavour (pribram.Config) overrides what differs;
 * ConfigManager picks it and App keeps it as App.config (read everywhere as `c`).
 */
open class Config {
    open var showBottomTabBar: Boolean = true
    open var useOldMapComponent: Boolean = false
    /** Remote config values come from RemoteConfig's local defaults only, never from Firebase. */
    open var useOnlyLocalRC: Boolean = false
    /** "none" skips all OneSignal setup. */
    open var oneSignalId: String? = "none"
    /** The content database (XML) the importer downloads. */
    open var preparatorUrl: String = ""
    /** Other content sources offered in the debug settings. */
    open var importDebugUrls: List<String> = emptyList()
    /** Base URL of the app's own API (CityguideClient). */
    open var clientBaseUrl: String = ""
    open var defectClient: String = ""
    open var hideFilterImage: Boolean = false
    /** Tutorial pages shown on the first start; null = no tutorial. */
    open var onBoardingPages: List<OnBoardingPage?>? = null
    open var useLocationPicketStaticPin: Boolean = false

    /** A prepackaged content database is copied from the assets on the first start. */
    open var useAssetsForDb: Boolean = false
    open var mapBoxApiKey: String = ""
    /** The toolbar keeps the theme colour instead of the section colour. */
    open var showToolbarDefaultColor: Boolean = false
    open var splashLoadingAnimation: LoadingAnimation? = null
    /** 1 = big image toolbar with a collapsing title, 2 = big toolbar with the title below. */
    open var bigToolbarType: Int = 1
    /** 3 = toolbar with a centred image instead of the title. */
    open var toolbarType: Int = 1
    /** What the settings screen shows, in order (keys "notifikace*", "verze", "aplikace", "debug", "cleandb", "ticketingProfi"). */
    open var settingsCategories: SettingsCategories = SettingsCategories(
        listOf(
            "notifikace_fb" to null,
            "aplikace" to null,
            "verze" to null,
            "debug" to null,
            "cleandb" to null,
            "ticketingProfi" to null
        )
    )
    /** Position of the unread bubble on a dashboard tile (fraction of the tile width/height). */
    open var bubbleXPercent: Float = 0.85f
    open var bubbleYPercent: Float = 0.15f
    /** The detail screen colours the status bar after the section colour. */
    open var computeStatusBarColorDetail: Boolean = false
    /** Categories offered when a user adds an event. */
    open var eventsCategories: List<String> = listOf("Kultura", "Sport", "Pro děti", "Vzdělávání", "Ostatní")
    open var mapLandscapeEnabled: Boolean = false
    /** Feelings are sent only by a signed-in user. */
    open var useOnesginalAuth: Boolean = false
    open var allowEditDashboard: Boolean = true
    /** Icon drawn under every list icon (null = none). */
    open var iconBackgroundIconUrl: String? = null
    @DrawableRes
    open var departsLogoRes: Int? = null
    open var departsProviderUrl: String? = null

    /** A widget the dashboard shows for each tile instead of the default one; null = default. */
    open fun getDashboardCustomWidget(): BasicDashboardWidget? = null
}

/**
 * The settings screen's blocks: key and its values (a Map<String, String> of tags, a
 * Notifications, or null).
 */
class SettingsCategories(val map: List<Pair<String, Any?>>)

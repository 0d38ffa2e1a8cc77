/*
 * Turns section URLs into screens and actions. parseUrl splits a string with java.net.URI into
 * scheme and authority and collects its query parameters in a UrlQuerySanitizer, giving a
 * ParsedUrl that the other methods branch on. For the cityguide scheme the authority chooses the
 * behaviour: handleSpecials runs phone, app-launch and link actions, and getSectionFragment maps
 * authorities to fragment instances. Other schemes are opened externally or fall back to the
 * generic list fragment. The methods keep no state of their own and act through the application
 * context.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.google.firebase.analytics.FirebaseAnalytics

import cz.jalmevel.cityguide.fragment.AboutFragment
import cz.jalmevel.cityguide.fragment.AdvancedMapFragment
import cz.jalmevel.cityguide.fragment.BlockCleaningFragment
import cz.jalmevel.cityguide.fragment.DebugHtmlFragment
import cz.jalmevel.cityguide.fragment.DeeplinkDemoFragment
import cz.jalmevel.cityguide.fragment.DefectsListFragment
import cz.jalmevel.cityguide.fragment.EshopFragment
import cz.jalmevel.cityguide.fragment.EventFragment
import cz.jalmevel.cityguide.fragment.FeelingMapFragment
import cz.jalmevel.cityguide.fragment.ListEditorFragmentFinal
import cz.jalmevel.cityguide.fragment.MPItemsMapFragment
import cz.jalmevel.cityguide.fragment.MPListFragment
import cz.jalmevel.cityguide.fragment.NewEventsFragment
import cz.jalmevel.cityguide.fragment.PureBlockFragment
import cz.jalmevel.cityguide.fragment.SMSRegistrationFragment
import cz.jalmevel.cityguide.fragment.SearchListFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.fragment.Survey2ListFragment
import cz.jalmevel.cityguide.fragment.TicketListFragment
import cz.jalmevel.cityguide.fragment.Video2Fragment
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.startSafe

import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

class SchemeHandler {
    companion object {

        /**
         * Returns null for a null or empty string. A string that URI.create rejects is logged and
         * rethrown as a plain Exception, so callers must catch it, as getSectionFragment does.
         * scheme is null for a relative string such as "foo/bar", and authority can be null too.
         */
        fun parseUrl(url: String?): ParsedUrl? {
            return if (url.isNullOrEmpty()) {
                null
            } else {

                val sanitizer: URI = try {
                    URI.create(url)
                } catch (e: IllegalArgumentException) {
                    Timber.e("Invalid url: $url")
                    throw Exception("Url couldnt be parsed")
                }

                // Without allowUnregisteredParamaters the sanitizer keeps only registered
                // parameter names; setting it keeps every query parameter so that getValue works
                // for any key.
                val params = UrlQuerySanitizer()
                params.allowUnregisteredParamaters = true
                params.parseUrl(url)

                ParsedUrl(
                    orig = url,
                    scheme = sanitizer.scheme,
                    authority = sanitizer.authority,
                    params = params
                )
            }

        }

        fun shouldShowLeaveDialog(url: ParsedUrl?): Boolean {
            return RC.hasLeaveAppDialog && when {
                url == null -> {
                    false
                }
                url.scheme == "cityguide" -> {
                    when (url.authority) {
                        "open" -> true
                        else   -> false
                    }
                }
                else -> true
            }
        }

        /**
         * Returns true when the url was consumed here and false when the caller must handle it.
         * Only a cityguide url with an unknown authority, or a null url, returns false; every
         * non-cityguide scheme, including a null scheme, is consumed.
         */
        fun handleSpecials(url: ParsedUrl?, navigator: NavigationController): Boolean {
            url ?: return false

            return when (url.scheme) {
                "cityguide" -> when (url.authority) {
                    "phone" -> {
                        handlePhone(
                            params = url.params
                        )
                        true
                    }

                    "open" -> {

                        // handleOpen is passed to the navigator as a lambda, so whether and when
                        // the other app is started depends on the navigator; true is returned
                        // either way.
                        navigator.navigateWithExternalAppLeaveDialog {
                            handleOpen(url.params)
                        }

                        true
                    }

                    "link" -> {

                        handleLink(
                            params = url.params,
                            navigator = navigator
                        )

                        true
                    }
                    else -> false
                }

                else -> when {
                    url.authority?.contains("facebook") == true -> {
                        startSafe(appContext, IntentUtils.browseURL(url.orig, true))
                        true
                    }

                    url.authority?.contains("youtube") == true -> {
                        startSafe(appContext, IntentUtils.browseURL(url.orig, true))
                        true
                    }

                    url.authority?.contains("instagram") == true -> {
                        startSafe(appContext, IntentUtils.browseURL(url.orig, true))
                        true
                    }

                    else -> {
                        // Any remaining authority opens as a custom tab tinted with the theme's
                        // primaryEtColor.
                        ChromeTabUtils.launch(url.orig, appContext.getThemeColor(R.attr.primaryEtColor))
                        true
                    }
                }
            }
        }

        /**
         * Builds the fragment for a section. The url comes from parsedUrl when given, otherwise
         * from parsing swc.url. Many branches use "swc ?: return null", which returns null from
         * the whole function, not just the branch, when no section was given.
         */
        fun getSectionFragment(swcOrig: SectionBrief? = null, parsedUrl: ParsedUrl? = null): Fragment? {
            // FIREBASE ANALYTICS
            swcOrig?.title?.let {
                // Logged once per call, before any routing, whenever the section has a title, even
                // if no fragment is produced.
                FirebaseAnalytics.getInstance(appContext).logEvent("module_shown", bundleOf("module_title" to it))
            }



            // MAIN BODY
            val swc = swcOrig?.clone()

            // A null or empty swc.url, or one URI.create rejects, skips the routing table and
            // yields the generic list for the section, or null when there is no section.
            val url = parsedUrl ?: try {
                parseUrl(swc?.url) ?: return getGeneralListFragment(swc = swc ?: return null)
            } catch (e: Exception) {
                return getGeneralListFragment(swc = swc ?: return null)
            }

            return when (url.scheme) {
                "cityguide" -> when (url.authority) {
                    "survey" -> {
                        Survey2ListFragment.newInstance()
                    }
                    "defects" -> {
                        if (RC.hasOldTicketing) {
                            DefectsListFragment()
                        } else {
                            TicketListFragment.newInstance()
                        }
                    }
                    "onlineEditorContent" -> {
                        // Plnohodnotný list s daty
                        ListEditorFragmentFinal.newInstance(section = swc)
                    }
                    "noticeboard" -> {
                        // vývěska
                        appContext.getFragmentX(R.string.pinpoint_default_class)
                    }
                    "section" -> {
                        // Plnohodnotný list s daty
                        getGeneralListFragment(swc = swc ?: return null)
                    }
                    "mpItemMapContent" -> {
                        // slug, title and mapUrl are read from swc.url rather than from url, so
                        // when a separate parsedUrl is passed these query values still come from
                        // the section.
                        val slug = swc?.url?.let { Uri.parse(it)?.getQueryParameter("slug") }

                        val title = swc?.title

                        val mapUrl = swc?.url?.let { Uri.parse(it)?.getQueryParameter("url") }

                        MPItemsMapFragment.newInstance(slug,title, mapUrl)
                    }
                    "mhdPositions" -> {
                        // Vehicle positions come from RC.busPositionsUrl; a missing title becomes
                        // an empty string.
                        SectionMapFragment.newInstance(sectionId = swc?.guid, title = swc?.title ?: "", defaultColor = null,
                                busPositionsUrl = RC.busPositionsUrl, showOnlineForm = true)
                    }
                    "mpItemListContent" -> {
                        MPListFragment.newInstance(slug = swc?.url?.let { Uri.parse(it)?.getQueryParameter("slug") }, title = swc?.title)
                    }
                    "map" -> {
                        // běžná mapa
                        SectionMapFragment.newInstance(sectionId = swc?.guid, title = swc?.title
                                ?: "Mapa", defaultColor = appContext.getThemeColor(R.attr.defaultSectionColor))
                    }
                    "search" -> {
                        // Vyhledávání
                        // Let's hope there isn't a section called 'search'
                        SearchListFragment()
                    }
                    "settings" -> {
                        // Nastavení
                        SettingsFragment.newInstance(sectionGuid = swc?.guid)
                    }
                    "smsRegister" -> {
                        // Registrace sms
                        SMSRegistrationFragment()
                    }
                    "profile" -> {
                        // Profil
                        appContext.getFragmentX(R.string.profile_default_class)
                    }
                    "addEvent" -> {
                        // Formulář s daty pro akci
                        EventFragment()
                    }
                    "eshop" -> {
                        EshopFragment.newInstance(swc?.title ?: "")
                    }
                    "home" -> {
                        appContext.getFragmentX(R.string.dashboard_default_class)
                    }
                    "containers" -> {
                        if (swc != null) {
                            SectionMapFragment.newInstance(sectionId = swc.guid, title = swc.title ?: "", defaultColor = null)
                        } else {
                            null
                        }
                    }
                    "pureBlock" -> {
                        // bloková struktura
                        PureBlockFragment.newInstance(data = swc ?: return null)
                    }
                    "debugTextBlocks" -> {
                        DebugHtmlFragment()
                    }
                    "oldsurvey" -> {
                        // Dotazník
                        getGeneralListFragment(swc = swc ?: return null)
                    }
                    "survey2", "mpp_survey" -> {
                        // Dotazník
                        Survey2ListFragment.newInstance()
                    }
                    "newevents" -> {
                        NewEventsFragment.newInstance(data = swc ?: return null)
                    }
                    "video" -> {
                        // Video sekce
                        Video2Fragment.newInstance(url.params.getValue("url"))
                    }
                    "about" -> {
                        // Info o aplikaci
                        AboutFragment()
                    }
                    "blockCleaning" -> {
                        BlockCleaningFragment.newInstance(data = swc ?: return null)
                    }
                    "feelingMap" -> {
                        FeelingMapFragment.newInstance(section = swc ?: return null)
                    }
                    "parking" -> {
                        // The "type" query value of swc.url is matched against each MapType's type
                        // field; a missing parameter or a value matching no entry leaves
                        // forceMapType null.
                        SectionMapFragment.newInstance(sectionId = swc?.guid, title = swc?.title ?: "", defaultColor = null, parkingCapacityUrl = RC.parkingCapacityUrl, showOnlineForm = true, forceMapType = swc?.url?.let { Uri.parse(it)?.getQueryParameter("type") }?.let {
                            requestedType -> SectionMapFragment.Companion.MapType.values().find { it.type == requestedType }
                        })
                    }
                    "mapbox" -> {
                        val selectType = swc?.url?.let { Uri.parse(it) }?.getQueryParameter("selectType")
                        // Only the exact value "single" enables single selection; a missing or
                        // differently spelled value means false.
                        val singleSelect = selectType == "single"
                        AdvancedMapFragment.newInstance(section = swc ?: return null, singleSelect = singleSelect)
                    }
                    "onlineEditorContentMap" -> {
                        // The map data url comes from the url parameter and falls back to
                        // RC.traficInfoUrl when it is absent. zoomToCurrentPlace is true when the
                        // zoom value contains "currentLoc", for example "zoom=currentLoc", and
                        // false when zoom is missing.
                        val mapUrl = url.params.getValue("url")

                        SectionMapFragment.newInstance(sectionId = swc?.guid, title = swc?.title ?: "", defaultColor = null, trafficInfoUrl = mapUrl
                                ?: RC.traficInfoUrl, showOnlineForm = true, zoomToCurrentPlace = url.params.getValue("zoom")?.contains("currentLoc") ?: false)
                    }
                    "demo_deeplink" -> {
                        DeeplinkDemoFragment()
                    }
                    else -> {
                        // An unknown cityguide authority still opens the generic list when a
                        // section exists; without one, dev and debug builds show a toast and the
                        // result is null.
                        if (swc != null) {
                            getGeneralListFragment(swc = swc)
                        } else {
                            if (DevPrefs.isDevOrDebug()) {
                                Toast.makeText(appContext, "Sekce ($swc, $url) nebyla nalezena", Toast.LENGTH_SHORT).show()
                            }
                            null
                        }
                    }
                }

                else -> {
                    // Non-cityguide schemes produce no special screen here, only the generic list
                    // or null.
                    if (swc != null) {
                        getGeneralListFragment(swc = swc)
                    } else {
                        null
                    }
                }
            }
        }

        /**
         * Passes the section under the key BUNDLE_KEY_SECTION to whatever fragment getFragmentX
         * builds from list_default_class; the result may be null.
         */
        fun getGeneralListFragment(swc: SectionBrief): Fragment? {
            val f = appContext.getFragmentX(R.string.list_default_class, Bundle().apply {
                putSerializable("BUNDLE_KEY_SECTION", swc)
            })

            return f
        }

        /**
         * A missing number parameter and any failure while building or starting the call intent
         * both end in the same failed_to_call_number toast.
         */
        fun handlePhone(params: UrlQuerySanitizer) {
            try {
                val number = params.getValue("number") ?: throw Exception("Number parameter not found")

                IntentUtils.startSafe(appContext, IntentUtils.callPhoneNumber(number))
            } catch (e: Exception) {
                Toast.makeText(appContext, appContext.getString(R.string.failed_to_call_number), Toast.LENGTH_SHORT).show()
            }
        }

        fun handleOpen(params: UrlQuerySanitizer) {
            try {
                val packageName = params.getValue("androidPackage") ?: throw Exception("AndroidPackage parameter not found")

                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity, which is when the store page is opened instead.
                val intent: Intent? = appContext.packageManager.getLaunchIntentForPackage(packageName)

                val launchIntent = if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    intent
                } else {
                    // In case third party app is NOT INSTALLED
                    openAppStore(packageName)
                }

                startSafe(appContext, launchIntent)
            } catch (e: Exception) {
                // A missing androidPackage parameter is reported with this toast as well.
                Toast.makeText(appContext, appContext.getString(R.string.failed_to_open_third_party_app), Toast.LENGTH_SHORT)
                        .show()
            }
        }

        private fun openAppStore(applicationId: String?): Intent {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=$applicationId")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            return intent
        }

        fun handleLink(params: UrlQuerySanitizer, navigator: NavigationController) {
            // A missing or non-numeric guid, such as "guid=abc", becomes -1, and a missing url
            // becomes the string "-1", so navigateToLink always receives non-null values.
            val linkGuid = params.getValue("guid")?.toLongOrNull() ?: -1L
            val linkUrl = params.getValue("url") ?: "-1"

            // Navigation runs on the IO dispatcher and this method returns at once, so
            // handleSpecials reports true before the link has been resolved.
            GlobalScope.launch(Dispatchers.IO) {
                navigator.navigateToLink(linkGuid, linkUrl)
            }
        }
    }
}

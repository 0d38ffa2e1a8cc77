/*
 * Overrides the shared Config for this build with remote data and client URLs, alternative import
 * URLs, onboarding pages, a defect client name and several UI switches, and supplies
 * PribramDashboardWidget as the custom dashboard tile.
 */
package cz.jalmevel.cityguide.pribram

import cz.jalmevel.cityguide.config.OnBoardingPage
import cz.jalmevel.cityguide.config.OnBoardingPageType
import cz.jalmevel.cityguide.widget.BasicDashboardWidget

class Config : cz.jalmevel.cityguide.config.Config() {

    override var showBottomTabBar = false
    override var useOldMapComponent = false
    override var useOnlyLocalRC: Boolean = true
    override var oneSignalId: String? = "ONESIGNAL_APP_ID"

    /**
     * These two are not overrides, so they are only reachable through this subclass type.
     */
    val servicesBaseUrl = "https://app.town-a.example/services/towna"
    val zavadyBaseUrl = "https://zavady.town-a.example/services/towna"

    override var preparatorUrl: String = "https://town-b.citysuite.example/data/townb/output/current/cs/database.xml"
    /**
     * The last entry repeats preparatorUrl.
     */
    override var importDebugUrls: List<String> = listOf(
            "https://app.town-a.example/data/towna2/test/output/current/cs/database.xml",
            "https://app.town-a.example/data/towna2/output/current/cs/database.xml",
            "http://preparator.vendor.example/data/towna/output/current/cs/database.xml",
            "https://gitlab.com/vendorteam/playground/raw/master/towna/database3.xml",
            "https://town-b.citysuite.example/data/townb/output/current/cs/database.xml"
    )
    override var clientBaseUrl = "https://app.town-a.example"


    override var defectClient: String = "pribram"
    override var hideFilterImage: Boolean = true


    override var onBoardingPages: List<OnBoardingPage?>? = listOf(
            OnBoardingPage(null, "assets://welcome1"),
            OnBoardingPage(null, "assets://welcome2"),
            OnBoardingPage(null, "assets://welcome3"),
            OnBoardingPage(null, "assets://welcome4"),
            OnBoardingPage("Notifikace", null, "Vyberte, o \u010dem chcete b\u00fdt informov\u00e1n\u00ed za pomoci notifikac\u00ed"),
            OnBoardingPage(null, null, null, OnBoardingPageType.NOTIFICATION)

    )

    override var useLocationPicketStaticPin: Boolean = true

    override fun getDashboardCustomWidget(): BasicDashboardWidget {
        // Each call returns a new widget instance.
        return PribramDashboardWidget()
    }
}

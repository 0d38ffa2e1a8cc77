/*
 * Turns each string in LINKS into a rounded button. A tap hands the raw string to the navigator's
 * navigate, so the navigator decides how each scheme is opened. Adding an entry to LINKS adds a
 * button.
 */
package cz.jalmevel.cityguide.fragment

import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Developer tool: buttons that open sample links the way links in the content are opened
 * (cityguide:// screens, phone, another app, a web page).
 */
class DeeplinkDemoFragment : BaseDynamicWidgetFragmentV2() {

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        sectionTitle = appContext.getString(R.string.deeplink_demo_title)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, showBack)
    }

    override fun showData() {
        val model = MyDynamicWidgetListModel()
        LINKS.forEach { link ->
            model.add(W.roundedButton(link) { navigator?.navigate(link) })
        }
        w.adapter?.updateData(model)
    }

    companion object {
        val LINKS = listOf(
            "cityguide://home",
            "cityguide://search",
            "cityguide://settings",
            "cityguide://about",
            "cityguide://map",
            "cityguide://survey2",
            "cityguide://defects",
            "cityguide://profile",
            "cityguide://phone?number=+420123456789",
            "cityguide://open?androidPackage=com.android.chrome",
            "https://www.pribram.example"
        )
    }
}

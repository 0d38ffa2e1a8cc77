/*
 * Builds the about screen as a fixed list of text widgets. The list shows the app name as a bold
 * heading, a line with the version name and code, and a widget built from c.preparatorUrl. A last
 * line with the date of the last content update is added only when one was recorded. The list is
 * rebuilt each time showData runs and replaces what the adapter held.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Typeface
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.Platform
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * About the app: its name, version and the version of the imported content.
 */
class AboutFragment : BaseDynamicWidgetFragmentV2(false) {

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        // The title is set after the base navigation setup, so this toolbar title is the one that
        // is shown.
        sectionTitle = appContext.getString(R.string.about_title)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, showBack)
    }

    override fun showData() {
        val model = MyDynamicWidgetListModel()
        model.add(TextWidget().apply {
            text = appContext.getString(R.string.app_name)
            typeface = Typeface.BOLD
            // Marks the app name as a heading so screen readers can jump to it.
            accessibilityIsHeader = true
        })
        model.add(W.baseTextWidget(appContext.getString(R.string.about_version, Platform.getAppVersionName(), Platform.getAppVersionCode())))
        model.add(W.versionWidget(c.preparatorUrl))
        // A stored time of zero or less means no update was ever recorded, so the date line is
        // left out.
        if (CityguidePrefs.getLastUpdateTime() > 0) {
            // Formats the date as day, month and year followed by hours and minutes, in the device
            // locale.
            model.add(W.baseTextWidget(SimpleDateFormat(FormatterUtils.FMT_DD_MM_YYYY + " " + FormatterUtils.FMT_HH_MM, Locale.getDefault()).format(CityguidePrefs.getLastUpdateDate())))
        }
        // While the adapter is null the model is dropped and nothing is shown.
        w.adapter?.updateData(model)
    }
}

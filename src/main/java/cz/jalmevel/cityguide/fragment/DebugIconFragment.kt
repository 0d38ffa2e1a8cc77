/*
 * Builds the list synchronously in showData, with no loading step. It reads the file names in the
 * root of the assets folder, keeps the images, strips their extension, sorts them and shows each
 * as a row. Each row's icon is loaded from the assets url and tinted with the theme's primary
 * colour.
 */
package cz.jalmevel.cityguide.fragment

import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Developer tool: every icon in the app's assets with its name (as used in assets://name urls).
 */
class DebugIconFragment : BaseDynamicWidgetFragmentV2() {

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        sectionTitle = appContext.getString(R.string.debug_icons_title)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, showBack)
    }

    override fun showData() {
        val tint = appContext.getThemeColor(R.attr.primaryEtColor)
        // A null listing counts as empty. For example, "map.webp" becomes "map" and is shown as
        // Icon.ASSETS + "map".
        val names = (appContext.assets.list("") ?: emptyArray())
            .filter { it.endsWith(".png") || it.endsWith(".webp") }
            .map { it.substringBeforeLast('.') }
            .sorted()
        val model = MyDynamicWidgetListModel()
        names.forEach { name ->
            model.add(W.listButtonWidget(name, "${Icon.ASSETS}$name", null, Icon("${Icon.ASSETS}$name", tint), null, null))
        }
        w.adapter?.updateData(model)
    }
}

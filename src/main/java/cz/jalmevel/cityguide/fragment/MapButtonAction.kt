/*
 * Builds a button that opens the item on a map and appends it to the widget list model. The
 * coordinates passed in are not used; the label and the map title come from the item's place and
 * title.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class MapButtonAction(
    private val skipIfNoPlace: Boolean,
    private val item: ItemFull,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
) : (Float, Float) -> Unit {
    override fun invoke(lon: Float, lat: Float) {
        // Only a non-null empty place is skipped; a null or blank place still adds the button with
        // the generic label.
        if (skipIfNoPlace && item.place?.isEmpty() == true) {
            return
        }

        // Use the place as the button label unless it is missing or repeats the title.
        val btnText: String =
            if (item.place.isNullOrBlank() || item.place == item.title) {
                appContext.getString(R.string.show_on_map)
            } else {
                item.place!!.trim()
            }
        val mapTitle = item.title ?: appContext.getString(R.string.target_kutils)
        val widget = W.basicButtonWidget()
        widget.iconUrl = "assets://poi"
        widget.tintColor = fragment.sectionColor
        widget.textColor = appContext.getThemeColor(R.attr.gray_darker)
        widget.title = btnText
        widget.accessibilityClickText = fragment.getString(R.string.access_show_map)
        widget.setOnClickListener {
            // The map title and item are captured now, so every click opens this same item.
            fragment.showMap(mapTitle, item)
        }

        model.add(widget)
    }

}

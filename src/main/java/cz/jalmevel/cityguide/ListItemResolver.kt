package cz.jalmevel.cityguide

import android.graphics.Color
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * Turns the rows of a section list into widgets: an item becomes a list row (or its business
 * card), a sub-section a row that opens it, a header section a header followed by its rows.
 */
object ListItemResolver {

    fun resolve(items: List<ListItem>, navigator: NavigationController?, activity: FragmentActivity?): Collection<MyDynamicWidget<*>> {
        val widgets = ArrayList<MyDynamicWidget<*>>()
        var first = true
        for (listItem in items) {
            val item = listItem.item
            val section = listItem.section
            if (item != null) {
                widgets.add(itemWidget(listItem, item, navigator))
            } else if (section != null && listItem.children != null) {
                widgets.add(W.listHeaderWidget(section.title, first, section.guid))
                widgets.addAll(resolve(listItem.children, navigator, activity))
            } else if (section != null) {
                widgets.add(W.listItemWidgetFromSection(section, listItem.parent) {
                    navigator?.navigate(section)
                })
            }
            first = false
        }
        return widgets
    }

    private fun itemWidget(listItem: ListItem, item: ItemFull, navigator: NavigationController?): MyDynamicWidget<*> {
        val open = {
            CityguidePrefs.itemOpened(item.guid)
            // An old survey (its questions are attributes) opens as the survey to answer.
            if (extractAttrs(item, AttributeType.SURVEY_QUESTION).isNotEmpty()) navigator?.navigateToSurveyDetailPribram(item.guid)
            else navigator?.navigateToDetail(item = item, sectionColor = sectionColor(listItem.parent))
            Unit
        }
        val card = extractAttrs(item, AttributeType.BUSINESS_CARD).firstOrNull()?.value
        if (card != null) {
            W.businessCardWidget(card, item, listItem.parent)?.let { return it }
        }
        return W.listItemWidgetFromPojo(item, listItem.parent) { open() }
    }

    private fun sectionColor(section: SectionFull?): Int? {
        val color = section?.color
        return if (color.isNullOrBlank()) null else Color.parseColor("#$color")
    }
}

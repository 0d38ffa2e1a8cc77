/*
 * Builds the notification settings part of a dynamic widget list by appending headings, switches,
 * expandable group widgets and a location button to a MyDynamicWidgetListModel, in the order they
 * should appear. Switch states come from two places: the OneSignalHandler.subscribedValueSegments
 * map, where only the value "1" counts as subscribed, and shared preferences. Each switch's
 * callback writes back to the same place its state was read from. The "$all" category is handled
 * apart from the others: it turns OneSignal push on or off and keeps its state in a preference
 * rather than in a segment. Localized notifications keep one preference per category, plus a
 * location button whose label is rebuilt from CityguidePrefs.
 */
package cz.jalmevel.cityguide.utils

import android.graphics.Typeface
import androidx.fragment.app.FragmentActivity
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.config.Notifications
import cz.jalmevel.cityguide.fragment.ISettingsLocalizedNotifDialogFragment
import cz.jalmevel.cityguide.model.NotifBody
import cz.jalmevel.cityguide.widget.ExpandableNotificationFBWidget
import cz.jalmevel.cityguide.widget.ExpandableNotificationWidget
import cz.jalmevel.cityguide.widget.RoundedButtonMap
import cz.jalmevel.cityguide.widget.SwitchWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter

class NotificationUtils {
    companion object {
        /**
         * For each category group, adds a big header, then one switch and a separator for each
         * category, and then the optional localized section, all appended in that order to the
         * model.
         */
        fun addNotificationsNew(model: MyDynamicWidgetListModel, adapter: MyDynamicWidgetRecyclerAdapter?, notifications: Notifications, activity: FragmentActivity, sectionColor: Int) {

            val subscribed = OneSignalHandler.subscribedValueSegments

            notifications.pushCategoryGroups?.forEach { pushCategoryGroup ->
                W.baseTextWidget(pushCategoryGroup?.groupName ?: "").apply {
                    textSize = etDimen(R.dimen.text_big)
                    accessibilityIsHeader = true
                    model.add(this)
                }
                pushCategoryGroup?.pushCategories?.forEach { category ->
                    val prefs by lazy { activity.sharedPrefsOf() }
                    // A null category id becomes an empty segment key for the subscribe call.
                    val stringId = category?.id ?: ""
                    val isChecked = when {
                        // If the preference was never stored, this defaults to true, so the "$all"
                        // switch starts on until the user turns it off.
                        category?.id == "\$all" -> prefs.getBoolean("cz.jalmevel.OPT_OUT_NOTIFICATIONS", true)
                        // A missing subscription map, a missing key or any value other than "1"
                        // all leave the switch unchecked.
                        subscribed != null && subscribed.containsKey(category?.id) && subscribed[category?.id] == "1" -> true
                        else -> false
                    }
                    SwitchWidget().apply {
                        title = category?.name ?: ""
                        checked = isChecked
                        backgroundColor = sectionColor
                        onCheckedChange = { enabled ->
                            if (category?.id == "\$all") {
                                // Passing the inverse means that switching "$all" on enables push
                                // and switching it off disables it; the preference then stores the
                                // switch state itself.
                                OneSignal.disablePush(!enabled)
                                with(prefs?.edit()) {
                                    this?.putBoolean("cz.jalmevel.OPT_OUT_NOTIFICATIONS", enabled)
                                    this?.apply()
                                }
                            } else {
                                // Other categories map the switch to the segment values "1" and
                                // "0", the same values the checked state is read from.
                                OneSignalHandler.subscribeStringSegment(stringId, if (enabled) "1" else "0")
                            }
                        }
                        model.add(this)
                    }
                    model.add(W.separatorWidget())
                }
            }
            // The localized section is built only when the configuration provides one.
            notifications.localizedNotification?.let { notif ->
                val prefs by lazy { activity.sharedPrefsOf() }
                W.baseTextWidget(notif.name ?: "").apply {
                    textSize = etDimen(R.dimen.text_big)
                    model.add(this)
                }
                val locationWidget = RoundedButtonMap()
                locationWidget.apply {
                    // The dialog opens only when the activity is a MainActivity. Its change()
                    // callback recomputes the label and asks the adapter to redraw this widget,
                    // because otherwise the text is set only once, at build time.
                    setOnClickListener { v ->
                        (activity as? MainActivity)?.navigator?.navigateSettingsLocalizedNotifDialogFragment(object : ISettingsLocalizedNotifDialogFragment {
                            override fun change() {
                                locationWidget.text = getLocationButtonText()
                                adapter?.updateWidget(locationWidget)
                            }
                        })
                    }
                    text = getLocationButtonText()
                    heightPx = getDp(46)
                    roundRadiusPx = getDp(10f)
                    widthPx = -1
                    strokeWidthPx = getDp(1)
                    fillColor = EtColorRes(R.color.white)
                    textColor = getThemeColor(appContext, R.attr.primaryEtColor)
                    strokeColor = getThemeColor(appContext, R.attr.primaryEtColor)
                    typeface = Typeface.NORMAL
                }
                model.add(locationWidget)

                notif.categories.forEach { cat ->
                    val isChecked = prefs.getBoolean("cz.jalmevel.OPT_LOCALIZED_NOTIFICATIONS." + cat?.id, true)
                    SwitchWidget().apply {
                        title = cat?.name ?: ""
                        checked = isChecked
                        backgroundColor = sectionColor
                        onCheckedChange = { enabled ->
                            with(prefs?.edit()) {
                                this?.putBoolean("cz.jalmevel.OPT_LOCALIZED_NOTIFICATIONS." + cat?.id, enabled)
                                this?.apply()
                            }
                        }
                        model.add(this)
                    }
                    model.add(W.separatorWidget())
                }
            }
        }

        /**
         * Adds one expandable widget per group, titled with the group title, and gives it the
         * whole group to render; padding is zeroed on all four sides.
         */
        fun addNotificationsFB(model: MyDynamicWidgetListModel, adapter: MyDynamicWidgetRecyclerAdapter?, notifications: NotifBody, activity: FragmentActivity, sectionColor: Int) {

            notifications.notifGroups?.forEach { notifGroup ->
                val notificationsWidget = ExpandableNotificationFBWidget(notifGroup?.title)
                notificationsWidget.setPushCategoryGroup(notifGroup)
                notificationsWidget.paddingLeftPx = 0
                notificationsWidget.paddingTopPx = 0
                notificationsWidget.paddingBottomPx = 0
                notificationsWidget.paddingRightPx = 0

                model.add(notificationsWidget)

            }
        }

        /**
         * Adds one expandable widget per group. Each widget is handed the subscription map as read
         * at build time, so later segment changes are not reflected until the list is rebuilt.
         */
        fun addNotificationsNew2(model: MyDynamicWidgetListModel, adapter: MyDynamicWidgetRecyclerAdapter?, notifications: Notifications, activity: FragmentActivity, sectionColor: Int) {

            notifications.pushCategoryGroupsNew?.forEach { pushCategoryGroup ->
                val notificationsWidget = ExpandableNotificationWidget()
                notificationsWidget.pushCategoryGroup = pushCategoryGroup
                notificationsWidget.paddingLeftPx = 0
                notificationsWidget.paddingTopPx = 0
                notificationsWidget.paddingBottomPx = 0
                notificationsWidget.paddingRightPx = 0
                notificationsWidget.subscribed = OneSignalHandler.subscribedValueSegments

                model.add(notificationsWidget)
            }
        }


        /**
         * Joins the stored localized areas with ", ". For example, areas A and B give "A, B". With
         * no areas, the label falls back to the select_area string.
         */
        fun getLocationButtonText(): String {
            var loc = ""
            CityguidePrefs.getLocalizedNotif().forEach{
                // The first item is appended without a separator, so the text never starts with a
                // comma.
                loc = if (loc.isEmpty()) {
                    loc + it
                } else {
                    "$loc, $it"
                }
            }
            if (loc.isEmpty()) {
                loc = appContext.getString(R.string.select_area)
            }
            return loc
        }

        /**
         * Builds a flat list of switches, one per map entry. A null subscription map is replaced
         * by an empty one, so every category except "$all" starts unchecked.
         */
        fun addNotifications(model: MyDynamicWidgetListModel, values: Map<String, String>?, activity: FragmentActivity, sectionColor: Int) {

            val subscribed = OneSignalHandler.subscribedValueSegments ?: mapOf()


            values?.forEach { (key, name) ->
                addNotifCategory(key, name, model, subscribed, activity, sectionColor)
            }
            // Each category already adds a separator above itself, so this one closes the list
            // below the last switch.
            model.add(W.separatorWidget())
        }


        /**
         * Adds a single switch using the same "$all" and segment rules as the category switches in
         * addNotificationsNew, with a separator placed before it rather than after.
         */
        private fun addNotifCategory(key: String, name: String, model: MyDynamicWidgetListModel, subscribed: Map<String, String>, activity: FragmentActivity, sectionColor: Int) {
            model.add(W.separatorWidget())
            val prefs by lazy { activity.sharedPrefsOf() }

            val isChecked = when {
                key == "\$all" -> prefs.getBoolean("cz.jalmevel.OPT_OUT_NOTIFICATIONS", true)
                subscribed.containsKey(key) && subscribed[key] == "1" -> true
                else -> false
            }
            SwitchWidget().apply {
                title = name
                checked = isChecked
                backgroundColor = sectionColor
                onCheckedChange = { enabled ->
                    if (key == "\$all") {
                        OneSignal.disablePush(!enabled)
                        with(prefs?.edit()) {
                            this?.putBoolean("cz.jalmevel.OPT_OUT_NOTIFICATIONS", enabled)
                            this?.apply()
                        }
                    } else {
                        OneSignalHandler.subscribeStringSegment(key, if (enabled) "1" else "0")
                    }
                }
                model.add(this)
            }
        }

    }



}

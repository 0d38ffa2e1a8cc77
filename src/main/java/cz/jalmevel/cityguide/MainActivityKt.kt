/*
 * Intent extra keys shared by App's notification handling and MainActivity. Also activityContext,
 * which returns MainActivity.instance and may be null.
 */
package cz.jalmevel.cityguide

import android.content.Context

val TOOLBAR_DONT_SHOW_BACK = "TOOLBAR_DONT_SHOW_BACK"
val DEEPLINK_ITEM_TYPE = "DEEPLINK_ITEM_TYPE"
val DEEPLINK_ITEM_GUID = "DEEPLINK_ITEM_GUID"
val DEEPLINK_ITEM_URL = "DEEPLINK_ITEM_URL"
val DEEPLINK_ITEM_TITLE = "DEEPLINK_ITEM_TITLE"
val DEEPLINK_ITEM_BODY = "DEEPLINK_ITEM_BODY"
val DEEPLINK_TICKET_ID = "DEEPLINK_TICKET_ID"
val DEEPLINK_SURVEY_ID = "DEEPLINK_SURVEY_ID"

val NOTIFICATION_ID = "NOTIFICATION_ID"

val activityContext: Context?
    get() = MainActivity.instance

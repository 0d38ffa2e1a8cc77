package cz.jalmevel.cityguide.model

import java.io.Serializable

/**
 * The push notification setup from the server: groups of topics the user can subscribe to
 * (FCM topics).
 */
data class NotifBody(
    val notifGroups: List<NotifGroup?>? = null
) : Serializable

data class NotifGroup(
    val title: String? = null,
    val topics: List<NotifTopic?>? = null
) : Serializable

/** One FCM topic: its id, label and whether it is on by default. */
data class NotifTopic(
    val id: String? = null,
    val name: String? = null,
    val defaultValue: Boolean = false
) : Serializable

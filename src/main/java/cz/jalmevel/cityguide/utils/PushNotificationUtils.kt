package cz.jalmevel.cityguide.utils

import com.google.firebase.messaging.FirebaseMessaging
import cz.jalmevel.cityguide.c
import timber.log.Timber

/**
 * FCM topic subscriptions of the "notifikace_fb" settings block. Changes wait in NotificationPrefs
 * until FCM confirms them; CityguidePrefs keeps the topics subscribed.
 */
object PushNotificationUtils {

    private fun usesFcmTopics(): Boolean = c.settingsCategories.map.any { it.first == "notifikace_fb" }

    /** On the first start the topics on by default are subscribed; pending changes are sent. */
    fun handleOnAppStart() {
        if (!usesFcmTopics()) return
        if (CityguidePrefs.isFirstLaunch() && CityguidePrefs.getPushNotifSubscribedTopic() == null) {
            val defaults = NotificationPrefs.getNotifivationResponse().notifGroups.orEmpty()
                .flatMap { it?.topics.orEmpty() }
                .filter { it?.defaultValue == true }
                .mapNotNull { it?.id }
                .toSet()
            NotificationPrefs.addUnsendTopics(defaults, null)
        }
        callUpdateTopics()
    }

    /** Sends the pending subscribe / unsubscribe changes to FCM. */
    fun callUpdateTopics() {
        val (subscribe, unsubscribe) = NotificationPrefs.getUnsendTopics()
        if (subscribe.isEmpty() && unsubscribe.isEmpty()) return
        val messaging = try {
            FirebaseMessaging.getInstance()
        } catch (e: IllegalStateException) {
            Timber.e(e, "Firebase is not set up, topics stay pending")
            return
        }
        subscribe.forEach { topic ->
            messaging.subscribeToTopic(topic).addOnSuccessListener {
                CityguidePrefs.addPushNotifSubscribedTopic(topic)
                NotificationPrefs.removeAllsendTopics(setOf(topic), null)
            }
        }
        unsubscribe.forEach { topic ->
            messaging.unsubscribeFromTopic(topic).addOnSuccessListener {
                CityguidePrefs.removePushNotifSubscribedTopic(topic)
                NotificationPrefs.removeAllsendTopics(null, setOf(topic))
            }
        }
    }
}

/*
 * Stores the last notification body and two sets of topic changes still to be sent, in the
 * SharedPreferences returned by Prefs.getPrefs(). The notification body goes through
 * NotificationConvertor as JSON and can also be watched as LiveData. addUnsendTopics merges new
 * subscribe and unsubscribe requests into the pending sets, and removeAllsendTopics drops the ones
 * that went out. Both start from getUnsendTopics and write the two sets back together in one edit.
 */
package cz.jalmevel.cityguide.utils

import android.content.SharedPreferences
import androidx.core.content.edit
import cz.jalmevel.cityguide.model.NotifBody
import cz.jalmevel.et_kutils.SharedPreferenceLiveData

class NotificationPrefs {
    companion object {

        const val NOTIFICATION_RESPONSE = "NOTIFICATION_RESPONSE"
        const val UNSEND_SUBSCRIBED_TOPICS = "UNSEND_SUBSCRIBED_TOPICS"
        const val UNSEND_UNSUBSCRIBED_TOPICS = "UNSEND_UNSUBSCRIBED_TOPICS"

        private val notificationPrefsInitializer: () -> SharedPreferences = {
            Prefs.getPrefs()
        }

        private val notificationPrefsDelegate: Lazy<SharedPreferences> = lazy(notificationPrefsInitializer)

        val notificationPrefs: SharedPreferences by notificationPrefsDelegate


        fun setNotificationResponse(res: NotifBody) {
            val str = NotificationConvertor().notificationResponseToJson(res)
            notificationPrefs.edit {
                putString(NotificationPrefs.NOTIFICATION_RESPONSE, str)
            }
        }


        fun getNotifivationResponse(): NotifBody {
            val str = notificationPrefs.getString(NotificationPrefs.NOTIFICATION_RESPONSE, null)
            return NotificationConvertor().notificationResponseFromJson(str)
        }

        /**
         * NotifBody(null) is passed as the default value for an absent key.
         */
        fun getNotifivationResponseLiveData(): SharedPreferenceLiveData<NotifBody> = SharedPreferenceNotifivationReponseLiveData(notificationPrefs, NotificationPrefs.NOTIFICATION_RESPONSE, NotifBody(null))

        // Topics waiting to be sent: a topic sits in at most one of the two sets
        fun addUnsendTopics(subscribedTopics: Set<String>?, unsubscribedTopics: Set<String>?) {
            // Example: pending sub {a,b} and unsub {c}; subscribing {c} and unsubscribing {a}
            // gives sub {b,c} and unsub {a}, so a later request overrides an earlier opposite one.
            val (unsendSubTopics, unsendUnsubTopics) = getUnsendTopics()

            unsendSubTopics?.addAll(subscribedTopics ?: emptySet())
            unsendSubTopics?.removeAll(unsubscribedTopics ?: emptySet())

            unsendUnsubTopics.addAll(unsubscribedTopics ?: emptySet())
            unsendUnsubTopics.removeAll(subscribedTopics ?: emptySet())

            notificationPrefs.edit {
                putStringSet(NotificationPrefs.UNSEND_SUBSCRIBED_TOPICS, unsendSubTopics)
                putStringSet(NotificationPrefs.UNSEND_UNSUBSCRIBED_TOPICS, unsendUnsubTopics)
            }
        }

        /**
         * Each pending set loses only the topics of its matching argument, and a null argument
         * leaves that set unchanged.
         */
        fun removeAllsendTopics(subscribedTopics: Set<String>?, unsubscribedTopics: Set<String>?) {

            val (unsendSubTopics, unsendUnsubTopics) = getUnsendTopics()

            unsendSubTopics.removeAll(subscribedTopics ?: emptySet())
            unsendUnsubTopics.removeAll(unsubscribedTopics ?: emptySet())

            notificationPrefs.edit {
                putStringSet(NotificationPrefs.UNSEND_SUBSCRIBED_TOPICS, unsendSubTopics)
                putStringSet(NotificationPrefs.UNSEND_UNSUBSCRIBED_TOPICS, unsendUnsubTopics)
            }

        }

        fun getUnsendTopics(): Pair<MutableSet<String>, MutableSet<String>> {
            // The copy made by toMutableSet matters: the set returned by getStringSet must not be
            // modified, and callers here change the sets and write them back.
            val unsendSubTopics = notificationPrefs.getStringSet(
                NotificationPrefs.UNSEND_SUBSCRIBED_TOPICS,
                null
            )?.toMutableSet()
            val unsendUnsubTopics = notificationPrefs.getStringSet(
                NotificationPrefs.UNSEND_UNSUBSCRIBED_TOPICS,
                null
            )?.toMutableSet()
            // A missing key yields an empty set, so callers never get null.
            return Pair(
                unsendSubTopics ?: mutableSetOf(),
                unsendUnsubTopics ?: mutableSetOf()
            )
        }
    }
}

/*
 * Receives Firebase Cloud Messaging pushes, turns their data payload into a system notification
 * whose tap opens MainActivity with deep-link extras, and schedules syncing of the messaging
 * token. onMessageReceived checks a settings key and then calls showNotification, which reads the
 * data map, logs an Analytics event, resolves an item id and posts the notification on a
 * high-importance channel. The companion functions fetch and cache the token and enqueue
 * PushNotificationWorker as unique one-time or weekly work. onNewToken starts the one-time sync.
 * Both work requests need a connected network and replace pending work of the same name.
 */
package cz.jalmevel.cityguide.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import cz.jalmevel.cityguide.DEEPLINK_ITEM_BODY
import cz.jalmevel.cityguide.DEEPLINK_ITEM_GUID
import cz.jalmevel.cityguide.DEEPLINK_ITEM_TITLE
import cz.jalmevel.cityguide.DEEPLINK_ITEM_TYPE
import cz.jalmevel.cityguide.DEEPLINK_ITEM_URL
import cz.jalmevel.cityguide.DEEPLINK_SURVEY_ID
import cz.jalmevel.cityguide.DEEPLINK_TICKET_ID
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.NOTIFICATION_ID
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.appContext

import kotlinx.coroutines.tasks.await

import org.json.JSONException
import org.json.JSONObject

import java.util.Random
import java.util.concurrent.TimeUnit

class PushNotificationService : FirebaseMessagingService() {


    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // A notification is shown only when the settings categories map contains the key
        // "notifikace_fb". Otherwise the message is dropped with nothing posted.
        if (c.settingsCategories.map.toMap().containsKey("notifikace_fb")) {
            val title = message?.notification?.title
            showNotification(title, message?.notification?.body, message)
        }
    }

    companion object {
        /**
         * Suspends until the Firebase token task completes, caches the token in
         * CityguidePrefs.instanceIdToken and returns it. A failed task comes out of await as an
         * exception.
         */
        suspend fun getIdToken(): String {
            val instanceIdToken = FirebaseMessaging.getInstance().token.await()
            setIdToken(instanceIdToken)
            return instanceIdToken
        }

        fun setIdToken(idToken: String) {
            CityguidePrefs.instanceIdToken = idToken
        }

        /**
         * REPLACE cancels any schedule under this name and enqueues a new one, so each call
         * restarts the 7-day period.
         */
        fun callPeriodicalUpdate() {
            val myConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = PeriodicWorkRequestBuilder<PushNotificationWorker>(7, TimeUnit.DAYS)
                .setConstraints(myConstraints)
                .build();
            WorkManager
                .getInstance(appContext)
                .enqueueUniquePeriodicWork(
                    "update_periodic_pushnotification_worker",
                    ExistingPeriodicWorkPolicy.REPLACE,
                    request
                )
        }

        /**
         * With REPLACE, a later call cancels a still-pending one. For example, callUpdate(true)
         * followed quickly by callUpdate() leaves only the unforced request.
         */
        fun callUpdate(forceUpdate: Boolean = false) {
            val myConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // The worker reads the boolean "forceUpdate". The string "force" is added only for
            // forced runs.
            val data = Data.Builder().let {
                it.putBoolean("forceUpdate", forceUpdate)
                if (forceUpdate) {
                    it.putString("force", "true")
                }

                it
            }

            val request = OneTimeWorkRequestBuilder<PushNotificationWorker>()
                .setConstraints(myConstraints)
                .setInputData(data.build())
                .build();
            WorkManager
                .getInstance(appContext)
                .enqueueUniqueWork(
                    "update_pushnotification_worker",
                    ExistingWorkPolicy.REPLACE,
                    request
                )
        }
    }

    /**
     * Only the worker is enqueued here. The worker fetches the current token itself through
     * getIdToken rather than using this argument.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        callUpdate()
    }

    fun showNotification(title: String?, message: String?, notif: RemoteMessage?) {
        val intent = notif?.toIntent()

        val NOTIFICATION_CHANNEL = "notification_channel"

        // A missing or non-numeric itemType becomes -1. For example, "abc" gives -1.
        val itemType: Int = notif?.data?.get("itemType")?.toIntOrNull() ?: -1
        val url: String? = notif?.data?.get("url")
        val ticketId: String? = notif?.data?.get("ticket_id")
        val surveyId: String? = notif?.data?.get("survey_id")

        // The displayed title and text come from the data entries "title" and "body".
        val title: String? = notif?.data?.get("title")
        val message = notif?.data?.get("body")

        val notificationId: String? = notif?.data?.get("notification_id")

        // Receipt is logged only for messages that carry notification_id, paired with this app
        // instance's Firebase id.
        if (notificationId != null) {
            val fbAnalytics = FirebaseAnalytics.getInstance(appContext)
            fbAnalytics.logEvent("ETERNAL_NOTIFICATION_RECEIVE"){
                val instanceId = fbAnalytics.firebaseInstanceId
                param("instance_id", instanceId)

                param("notification_id", notificationId)
            }
        }

        println("XXXX fid " + FirebaseAnalytics.getInstance(appContext).firebaseInstanceId)

        // The item id comes from "guid". If that entry is missing, the !! throws; if it is
        // non-numeric, toLong throws. In either case the code falls back to the "id" field of the
        // JSON in "jsonItem", and to 0 when that is blank, malformed or has no id. For example,
        // guid "42" gives 42, no guid with jsonItem {"id":7} gives 7, and neither gives 0.
        val guid = try {
            notif?.data?.get("guid")!!.toLong()
        } catch (e : Exception) {
            val jsonItemString : String? = notif?.data?.get("jsonItem")
            var tempGuid : Long = 0L
            if (!jsonItemString.isNullOrBlank()) {
                try {
                    val jsonItem = JSONObject(jsonItemString)
                    val id = jsonItem.optLong("id")

                    tempGuid = id

                } catch (e2: JSONException) {
                    tempGuid = 0L
                }
            }
            tempGuid
        }

        val activityIntent = Intent(this, MainActivity::class.java)
        // Any deep-link target (a positive guid, a url, a ticket id or a survey id) puts all
        // target extras on the intent. Otherwise MainActivity receives only the title and body
        // extras. notificationId is passed in both cases.
        if (guid > 0 || url != null || ticketId != null || surveyId != null) {
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activityIntent.putExtra(DEEPLINK_ITEM_GUID, guid)
            activityIntent.putExtra(DEEPLINK_ITEM_TYPE, itemType)
            activityIntent.putExtra(DEEPLINK_ITEM_URL, url)
            activityIntent.putExtra(DEEPLINK_TICKET_ID, ticketId)
            activityIntent.putExtra(DEEPLINK_SURVEY_ID, surveyId)
            activityIntent.putExtra(NOTIFICATION_ID, notificationId)
        } else {
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activityIntent.putExtra(DEEPLINK_ITEM_TITLE, title)
            activityIntent.putExtra(DEEPLINK_ITEM_BODY, message)
            activityIntent.putExtra(NOTIFICATION_ID, notificationId)
        }

        // The random value is both the PendingIntent request code and the notification id. Each
        // message therefore gets its own PendingIntent with its own extras and posts a separate
        // notification instead of replacing an earlier one.
        val notifId = Random().nextInt()
        val pending = PendingIntent.getActivity(
            appContext,
            notifId,
            activityIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(appContext, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_onesignal_default)
            .setAutoCancel(true)
            .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
            .setOnlyAlertOnce(true)
            .setContentIntent(pending)

        builder.setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_stat_onesignal_default)

        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android O. Creating a channel that already exists does not
        // change its importance, so repeating this call on every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL,
                "cityguide_notification",
                NotificationManager.IMPORTANCE_HIGH
            )
            manager.createNotificationChannel(channel)
        }

        val notification = builder.build()
        manager.notify(notifId, notification)
    }
}

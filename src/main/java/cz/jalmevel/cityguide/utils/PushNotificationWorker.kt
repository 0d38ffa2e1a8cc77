/*
 * Syncs the device's Firebase messaging token with the backend as a WorkManager job enqueued by
 * PushNotificationService. It fetches the current token and compares it with the last token the
 * server accepted, syncInstanceIdToken. Only when they differ, or the job is forced, does it send
 * an update with the OneSignal user id, the new and previous tokens and the instance name. A
 * successful response stores the returned device id and marks the new token as synced. Each
 * success path then refreshes topics through PushNotificationUtils.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.onesignal.OneSignal

import cz.jalmevel.cityguide.model.NotificationUpdateReq
import cz.jalmevel.cityguide.preparator.CityguideClient

import kotlinx.coroutines.runBlocking

import timber.log.Timber

class PushNotificationWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    override fun doWork(): Result {
        println("XXXX updateToken start worker")

        val forceUpdate : Boolean = inputData.getBoolean("forceUpdate", false)

        // update
        Timber.i("Silent update started updateToken")

        // doWork is synchronous, so runBlocking waits on the worker thread for the suspend fetch.
        // An exception from the fetch escapes doWork, and WorkManager treats that as failure.
        val token = runBlocking { PushNotificationService.getIdToken() }

        Timber.i("pref token ${CityguidePrefs.syncInstanceIdToken}")
        Timber.i("new token $token")

        // For example, stored "A" and fetched "A" without force skips the network call. Stored "A"
        // and fetched "B" sends an update with "A" as the previous token.
        if (CityguidePrefs.syncInstanceIdToken != token || forceUpdate) {
            println("XXXX updateToken start worker call")
            // Empty when OneSignal has no device state or user id yet.
            val oneSignalPlayerId = OneSignal.getDeviceState()?.userId ?: ""

            val res =
                CityguideClient.notificationInstance.updateToken(
                    NotificationUpdateReq(
                        oneSignalPlayerId,
                        token,
                        CityguidePrefs.syncInstanceIdToken,
                        CityguidePrefs.instanceName
                    )
                ).execute()

            // syncInstanceIdToken advances only after a successful response, so a failed attempt
            // keeps the old value and the next run compares again.
            if (res.isSuccessful) {
                val deviceId = res.body()?.notifResponseBody?.deviceInfo?.id
                if (deviceId != null)
                    CityguidePrefs.eIdToken = deviceId

                val t = token
                if (t != null) {
                    CityguidePrefs.syncInstanceIdToken = t
                }

                Timber.i("Silent update success updateToken")
                PushNotificationUtils.callUpdateTopics()
                return Result.success()
            }

            Timber.i("Silent update failure updateToken")
            // Failure rather than retry, so WorkManager does not reschedule this request. The
            // weekly periodic request runs the comparison again later.
            return Result.failure()
        } else {
            PushNotificationUtils.callUpdateTopics()
            Timber.i("update success updateToken but same token")
            return Result.success()
        }
    }
}

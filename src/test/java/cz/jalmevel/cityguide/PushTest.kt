/*
 * Exercises push handling end to end under Robolectric: an FCM message is handed straight to
 * PushNotificationService, and the posted notification's content intent is checked for the
 * deep-link extras the app reads. deliver() compares the notification manager's list before and
 * after each delivery, so several deliveries can share one test, and it leaves the new
 * notification in lastShown. params() builds WorkerParameters by hand so PushNotificationWorker
 * and MessagesWorker can be constructed and their doWork called directly, without WorkManager
 * scheduling. Private OneSignal members are reached by reflection to drive the open handler, the
 * subscription observer and the tag bits.
 */
package cz.jalmevel.cityguide

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.firebase.messaging.FirebaseMessaging
import com.onesignal.OSNotification
import com.onesignal.OSNotificationAction
import com.onesignal.OSNotificationOpenedResult
import com.onesignal.OneSignal
import com.onesignal.OSSubscriptionState
import com.onesignal.OSSubscriptionStateChanges
import android.widget.TextView
import cz.jalmevel.cityguide.config.RemoteConfig
import org.robolectric.shadows.ShadowDialog
import org.json.JSONObject
import com.google.firebase.messaging.RemoteMessage
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.MessagesWorker
import cz.jalmevel.cityguide.utils.NotificationPrefs
import cz.jalmevel.cityguide.utils.PushNotificationUtils
import cz.jalmevel.cityguide.utils.OneSignalHandler
import cz.jalmevel.cityguide.utils.PushNotificationService
import cz.jalmevel.cityguide.utils.PushNotificationWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.Executors

/** Push messages, the token registration, the workers and the OneSignal tags. */
@RunWith(AppTestRunner::class)
class PushTest {

    /**
     * A getter rather than a stored value, so each access reads the application Robolectric has
     * set up for the running test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val server get() = AppTestRunner.server

    @Before
    fun touchServer() {
        // Reading the property before each test makes whatever its evaluation does in
        // AppTestRunner happen before any test body runs.
        server
    }

    /**
     * Each pair becomes a string entry of the Bundle; if a key repeats, the later pair overwrites
     * the earlier one.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } })

    /**
     * Written by deliver() on each call and null until the first one;
     * messageBecomesNotificationThatOpensItsItem reads it with !!, so it must deliver before
     * reading.
     */
    private var lastShown: Notification? = null

    /** Gives [msg] to the service as FCM does; the intent of the notification it posts. */
    private fun deliver(msg: RemoteMessage): Intent {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The snapshot keeps notifications from earlier deliveries in the same test out of the
        // count below.
        val before = shadowOf(manager).allNotifications.toSet()
        // A fresh service is built and created for each message, and onMessageReceived is called
        // synchronously, so the notification is posted by the time the next line runs.
        Robolectric.buildService(PushNotificationService::class.java).create().get().onMessageReceived(msg)
        val added = shadowOf(manager).allNotifications.filter { it !in before }
        // Exactly one new notification must appear; a message that posts none, or posts two, fails
        // here.
        assertEquals(1, added.size)
        lastShown = added[0]
        // The saved intent is the one the PendingIntent would start when the notification is
        // tapped.
        return shadowOf(added[0].contentIntent).savedIntent
    }

    /**
     * Run attempt is 1 and the id is random. Both updaters hand back futures that are already
     * completed, so a worker that reports progress or asks for the foreground never waits on them.
     */
    private fun params(input: Data = Data.EMPTY) = WorkerParameters(
        UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 1,
        Executors.newSingleThreadExecutor(), WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
        WorkerFactory.getDefaultWorkerFactory(),
        ProgressUpdater { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } },
        ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } }
    )

    @Test
    fun messageBecomesNotificationThatOpensItsItem() {
        // guid 101 with itemType 1 names an item to open, so the intent must target MainActivity
        // rather than only carry the text.
        val intent = deliver(message("guid" to "101", "itemType" to "1", "title" to "Radnice", "body" to "Přijďte", "notification_id" to "N1"))
        val shown = lastShown!!
        assertEquals("Radnice", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Přijďte", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, intent.component?.className)

        // The tutorial of the first start drops a deep link; the user has seen it.
        CityguidePrefs.setTutorialShown()
        // The activity is started with the notification's own intent, as a tap would start it.
        val activity = AppRunner.launch(intent).get()
        // waitUntil returns false on timeout, so the assertion fails if the item's text never
        // appears.
        assertTrue(AppRunner.waitUntil { AppRunner.texts(activity).contains("Den otevřených dveří na radnici") })
    }

    /**
     * FCM tells the service of a token; the service enqueues PushNotificationWorker (WorkManager does
     * not run it here), whose work is run as WorkManager would.
     */
    private fun newToken(token: String) {
        Robolectric.buildService(PushNotificationService::class.java).create().get().onNewToken(token)
        // onNewToken only enqueues; exactly one unique work with this name must be recorded, and
        // WorkManager does not run it.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("update_pushnotification_worker").get()
        assertEquals(1, work.size)
        // doWork is called on the test thread with empty input and must return success, which
        // sends the token on to the server.
        assertEquals(ListenableWorker.Result.success(), PushNotificationWorker(context, params()).doWork())
    }

    @Test
    fun tokenReachesTheServer() {
        // The token comes from the suspend getIdToken, so the device looked up on the server is
        // the one the app itself reports.
        val token = runBlocking { PushNotificationService.getIdToken() }
        newToken(token)
        val device = server.devices[token]
        assertNotNull(device)
        // The id the server assigned to the device must be what the app stored as eIdToken.
        assertEquals(device!!["id"], CityguidePrefs.eIdToken)
        assertEquals(token, CityguidePrefs.syncInstanceIdToken)
    }

    @Test
    fun messagesWorkerCountsNewReleases() {
        // Setting the last release date to the epoch makes every release the server lists count as
        // new.
        CityguidePrefs.saveLastMessageReleaseDate(java.util.Date(0))
        val result = runBlocking { MessagesWorker(context, params()).doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertTrue(CityguidePrefs.getNewMessagesCount() > 0)
        val again = CityguidePrefs.getNewMessagesCount()
        // A second run with nothing newer on the server must leave the count unchanged, so
        // releases are not counted twice.
        runBlocking { MessagesWorker(context, params()).doWork() }
        assertEquals(again, CityguidePrefs.getNewMessagesCount())
    }

    /** The OneSignal open handler that App sets gives the same extras as the FCM notification. */
    @Test
    fun oneSignalOpenHandlerBuildsTheSameIntents() {
        // The handler is a private static field of OneSignal, so it is read by reflection with a
        // null receiver.
        val handler = OneSignal::class.java.getDeclaredField("notificationOpenedHandler").apply { isAccessible = true }
            .get(null) as OneSignal.OSNotificationOpenedHandler
        fun open(data: JSONObject): Intent {
            // The payload keeps the data under "custom" as a JSON string, with "i" as the
            // notification id and "a" as the additional data; title and alert are the shown text.
            val payload = JSONObject().put("custom", JSONObject().put("i", "n1").put("a", data).toString())
                .put("title", "Zpráva").put("alert", "Text")
            // OSNotification's JSONObject constructor is not public and is opened by reflection.
            val notification = OSNotification::class.java.getDeclaredConstructor(JSONObject::class.java)
                .apply { isAccessible = true }.newInstance(payload)
            handler.notificationOpened(OSNotificationOpenedResult(notification, OSNotificationAction(OSNotificationAction.ActionType.Opened, null)))
            // nextStartedActivity removes the intent it returns, so each open() call reads only
            // the activity that call started.
            return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        }
        // The guid "x" is not a number, so the id 7 from jsonItem becomes the item guid.
        val item = open(JSONObject().put("guid", "x").put("jsonItem", "{\"id\":7}").put("itemType", 1))
        assertEquals(MainActivity::class.java.name, item.component?.className)
        assertEquals(7L, item.getLongExtra(DEEPLINK_ITEM_GUID, 0))
        assertEquals(1, item.getIntExtra(DEEPLINK_ITEM_TYPE, 0))
        assertEquals("T9", open(JSONObject().put("ticket_id", "T9")).getStringExtra(DEEPLINK_TICKET_ID))
        // nothing to open: the text is shown
        val plain = open(JSONObject().put("x", "y"))
        assertEquals("Zpráva", plain.getStringExtra(DEEPLINK_ITEM_TITLE))
        assertEquals("Text", plain.getStringExtra(DEEPLINK_ITEM_BODY))
    }

    /** The notification prompt on start, its refusal kept; the location prompts for geofencing after the import and for beacons. */
    @Test
    fun permissionPromptsAndTheStoredRefusal() {
        CityguidePrefs.setTutorialShown()
        var activity = AppRunner.launch().get()
        // Request code 1007 is the notification permission asked for on start.
        assertEquals(1007, shadowOf(activity).lastRequestedPermission?.requestCode)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        // Request code 1006 follows once the import has finished, asking for the fine location.
        assertTrue(AppRunner.waitUntil { shadowOf(activity).lastRequestedPermission?.requestCode == 1006 })
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // with beacons on, the dashboard asks for the location too
        val beacons = RemoteConfig::class.java.getDeclaredField("hasBeacons").apply { isAccessible = true }
        // hasBeacons is a static field of RemoteConfig; the finally block sets it back so later
        // tests run without beacons.
        beacons.set(null, true)
        try {
            activity.initDashboard()
            // With beacons on, initDashboard asks for the location under request code 1001.
            assertEquals(1001, shadowOf(activity).lastRequestedPermission?.requestCode)
        } finally {
            beacons.set(null, false)
        }
        // Recording the refusal of request 1007 is what stops the notification prompt on the next
        // start.
        activity.onRationaleDenied(1007)
        // with the location granted, the next start asks for nothing
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The new activity's shadow starts with no requests, so a null last request means neither
        // prompt was made.
        activity = AppRunner.launch().get()
        assertTrue(AppRunner.waitUntil { AppRunner.currentFragment(activity) != null })
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    /** The promo waits for OneSignal's user id, then shows the code the promo service keeps for it. */
    @Test
    fun promoShowsTheDevicesCode() {
        CityguidePrefs.setTutorialShown()
        val activity = AppRunner.launch().get()
        assertTrue(AppRunner.waitUntil { AppRunner.currentFragment(activity) != null })
        // promoUrl is pointed at the test server; the finally block resets it to the empty string.
        RemoteConfig::class.java.getDeclaredField("promoUrl").apply { isAccessible = true }.set(null, server.baseUrl + "/api/promo")
        try {
            activity.handlePromo()
            // OSSubscriptionState's two-boolean constructor and its setUserId are not public and
            // are reached by reflection to build a state carrying the user id "player-7".
            val to = Class.forName("com.onesignal.OSSubscriptionState").getDeclaredConstructor(Boolean::class.java, Boolean::class.java)
                .apply { isAccessible = true }.newInstance(false, false) as OSSubscriptionState
            OSSubscriptionState::class.java.getDeclaredMethod("setUserId", String::class.java).apply { isAccessible = true }.invoke(to, "player-7")
            // Hands the activity's observer a subscription change from no state to the built one,
            // as OneSignal would once the user id is known.
            activity.obs.onOSSubscriptionChanged(OSSubscriptionStateChanges(null, to))
            assertTrue(AppRunner.waitUntil { activity.supportFragmentManager.findFragmentByTag("promo_dialog") != null })
            // The dialog's message must be the code the test server holds for that user id.
            assertEquals(server.promoCodes["player-7"], ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        } finally {
            RemoteConfig::class.java.getDeclaredField("promoUrl").apply { isAccessible = true }.set(null, "")
        }
    }

    // Rules

    /** Topic changes wait until FCM takes them; a later change of a topic replaces the pending one. */
    @Test
    fun pendingTopicsAreSentAndKept() {
        NotificationPrefs.addUnsendTopics(setOf("sport", "kultura"), setOf("doprava"))
        // Worked case: the first call queues sport and kultura to subscribe and doprava to
        // unsubscribe; the second moves doprava to subscribe and kultura to unsubscribe, leaving
        // {sport, doprava} and {kultura}.
        NotificationPrefs.addUnsendTopics(setOf("doprava"), setOf("kultura"))
        assertEquals(setOf("sport", "doprava") to setOf("kultura"), NotificationPrefs.getUnsendTopics())
        PushNotificationUtils.callUpdateTopics()
        // Running the main looper's pending tasks lets the topic callbacks finish before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
        // Once FCM has taken them, both pending sets are emptied.
        assertEquals(emptySet<String>() to emptySet<String>(), NotificationPrefs.getUnsendTopics())
        val subscribed = CityguidePrefs.getPushNotifSubscribedTopic()!!
        assertTrue(subscribed.containsAll(setOf("sport", "doprava")))
        assertFalse(subscribed.contains("kultura"))
    }

    @Test
    fun payloadExtras() {
        // A target gives the deep-link extras.
        val ticket = deliver(message("ticket_id" to "T7", "title" to "Podnět"))
        assertEquals("T7", ticket.getStringExtra(DEEPLINK_TICKET_ID))
        // The defaults differ from the expected values, so these lines show the guid extra is
        // present as 0 and the item type present as -1 for a ticket.
        assertEquals(0L, ticket.getLongExtra(DEEPLINK_ITEM_GUID, -1))
        assertEquals(-1, ticket.getIntExtra(DEEPLINK_ITEM_TYPE, 0))
        // A message with a target carries no title extra.
        assertFalse(ticket.hasExtra(DEEPLINK_ITEM_TITLE))
        val url = deliver(message("url" to "https://example.org", "itemType" to "3"))
        assertEquals("https://example.org", url.getStringExtra(DEEPLINK_ITEM_URL))
        assertEquals(3, url.getIntExtra(DEEPLINK_ITEM_TYPE, 0))
        assertEquals("S1", deliver(message("survey_id" to "S1")).getStringExtra(DEEPLINK_SURVEY_ID))
        // Nothing to open: title and body are passed to be shown.
        val plain = deliver(message("title" to "Zpráva", "body" to "Text", "notification_id" to "N2"))
        assertEquals("Zpráva", plain.getStringExtra(DEEPLINK_ITEM_TITLE))
        assertEquals("Text", plain.getStringExtra(DEEPLINK_ITEM_BODY))
        assertEquals("N2", plain.getStringExtra(NOTIFICATION_ID))
        // With nothing to open, no item guid is put at all.
        assertFalse(plain.hasExtra(DEEPLINK_ITEM_GUID))
    }

    @Test
    fun guidFallsBackToJsonItemId() {
        // With no guid, the id inside jsonItem is used.
        assertEquals(42L, deliver(message("jsonItem" to "{\"id\":42}")).getLongExtra(DEEPLINK_ITEM_GUID, 0))
        // A guid that is not a number also falls back to jsonItem's id.
        assertEquals(43L, deliver(message("guid" to "x", "jsonItem" to "{\"id\":43}")).getLongExtra(DEEPLINK_ITEM_GUID, 0))
        // A broken jsonItem means no item: the text is shown instead.
        val broken = deliver(message("guid" to "", "jsonItem" to "{", "title" to "T"))
        assertFalse(broken.hasExtra(DEEPLINK_ITEM_GUID))
        assertEquals("T", broken.getStringExtra(DEEPLINK_ITEM_TITLE))
    }

    @Test
    fun tagBits() {
        // With no segment map, every bit reads as unchecked and notifCheck leaves the map null
        // instead of creating one.
        OneSignalHandler.subscribedValueSegments = null
        assertFalse(OneSignalHandler.isNotifChecked(0))
        OneSignalHandler.notifCheck(0, true)
        assertNull(OneSignalHandler.subscribedValueSegments)

        // notif1 = 2 = 0010: bit index 5 (group 1, second from the right) is on.
        OneSignalHandler.subscribedValueSegments = mutableMapOf("notif0" to "15", "notif1" to "2")
        assertTrue(OneSignalHandler.isNotifChecked(5))
        assertFalse(OneSignalHandler.isNotifChecked(4))
        assertTrue((0..3).all { OneSignalHandler.isNotifChecked(it) })
        // Index 4 is position 0 of notif1: 2 OR 1 gives 3.
        OneSignalHandler.notifCheck(4, true)
        assertEquals("3", OneSignalHandler.subscribedValueSegments!!["notif1"])
        // Clearing position 1 of notif0: 15 minus 2 gives 13.
        OneSignalHandler.notifCheck(1, false)
        assertEquals("13", OneSignalHandler.subscribedValueSegments!!["notif0"])
        assertFalse(OneSignalHandler.isNotifChecked(1))
        // Runs any work the tag changes posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

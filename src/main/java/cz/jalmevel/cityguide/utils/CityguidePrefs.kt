/*
 * Keeps app state as key/value entries in SharedPreferences. Most of it sits in one lazily created
 * store, and survey answers and sent-survey records sit in a second one. Each setter opens an
 * editor, writes one key and applies or commits it. Each getter reads the key back with a default
 * that means "not set": null, 0, -1, false or an empty collection. Structured values go through
 * TypeConvertors as JSON strings, and collections change by reading, copying, modifying and
 * writing the whole value back. The property forms at the end call the same getters and setters.
 */
package cz.jalmevel.cityguide.utils

import android.content.SharedPreferences
import androidx.core.content.edit
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.model.MplaCard
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.preparator.SMSRegistrationResp
import cz.jalmevel.cityguide.preparator.UserInfo
import java.util.Date
import java.util.TreeMap
import java.util.TreeSet

/**
 * All members live in the companion object, so callers use CityguidePrefs.getX() without an
 * instance and share the same pair of preference stores.
 */
class CityguidePrefs {
    companion object {
        /**
         * These strings are the storage keys, so renaming one leaves previously saved values
         * stranded under the old name.
         */
        private const val LOCALIZED_NOTIF = "LOCALIZED_NOTIF"
        private const val USER_INFO = "USER_INFO"
        private const val NOTIFICATION_SHOWN = "NOTIFICATION_SHOWN"
        private const val SURVEY = "SURVEY"
        private const val SENDED_SURVEY = "SENDED_SURVEY"
        private const val FIREBASE_AUTH_TOKEN = "FIREBASE_AUTH_TOKEN"
        private const val LAST_LAUNCHED_TIME = "LAST_LAUNCHED_TIME"
        private const val LAST_LAUNCHED_TIME_PUSH_NOTIF = "LAST_LAUNCHED_TIME_PUSH_NOTIF"
        private const val LAST_UPDATED_TIME = "LAST_UPDATED_TIME"
        private const val LAST_MESSAGE_RELEASE_TIME = "LAST_MESSAGE_RELEASE_TIME"
        private const val ITEM_NOTIFIED_PREFIX = "ITEM_NOTIFIED_"
        private const val GEOLOCATION_SURVEY_OPENED = "GEOLOCATION_SURVEY_OPENED"
        private const val SECTION_SHOW_DATE = "SECTION_SHOW_DATE"
        private const val OPENED_ITEMS = "OPENED_ITEMS"
        private const val DEFECT_THUMBNAIL_PREFIX = "DEFECT_THUMBNAIL_"
        private const val FAVORITE_GUIDS = "FAVORITE_GUIDS"
        private const val NEW_EVENTS_FILTER = "NEW_EVENTS_FILTER"
        private const val BW_STYLE = "BW_STYLE"
        private const val LAST_VERSION = "LAST_VERSION"
        private const val NOTIFICATION_RATIONALE = "NOTIFICATION_RATIONALE"
        private const val LAST_AUTHORIZATION = "LAST_AUTHORIZATION"
        private const val PIN = "PIN"
        private const val MPLA_HANDLE_ID = "MPLA_HANDLE_ID"
        private const val MPLA_RZ = "MPLA_RZ"
        private const val MPLA_CARD = "MPLA_CARD"
        private const val SMS_CODE = "SMS_CODE"
        private const val SMS_REGISTRATION_USER = "SMS_REGISTRATION_USER"
        private const val TUTORIAL_SHOWED = "TUTORIAL_SHOWED"
        private const val DEBUG_XML_URLS = "DEBUG_XML_URLS"
        private const val NEW_MESSAGES_COUNT = "NEW_MESSAGES_COUNT"
        private const val UPDATE_LAST_PLANNED = "UPDATE_LAST_PLANNED"
        private const val PUSH_NOTIF_SUBSCRIBED_TOPICS = "PUSH_NOTIF_SUBSCRIBED_TOPICS"
        private const val INSTANCE_NAME = "INSTANCE_NAME"
        private const val INSTANCE_ID_TOKEN = "INSTANCE_ID_TOKEN"
        private const val EID = "EID"
        private const val SYNC_INSTANCE_ID_TOKEN = "SYNC_INSTANCE_ID_TOKEN"
        private const val DASHBOARD_MAP = "DASHBOARD_MAP"

        /**
         * Each store is created on first access only, and lazy's default synchronized mode means
         * concurrent first calls build a single instance.
         */
        private val prefsSurveyLazy = lazy {createPrefsSurvey()}

        private val prefsLazy = lazy {createPrefs()}

        /**
         * Every accessor below goes through getPrefs or getPrefsSurvey, so the store built by
         * createPrefs is shared by all callers.
         */
        fun getPrefs(): SharedPreferences = prefsLazy.value

        fun getPrefsSurvey(): SharedPreferences = prefsSurveyLazy.value

        /**
         * commit writes synchronously on the calling thread, unlike the apply used by most
         * setters, and its boolean result is ignored.
         */
        fun setUseBWStyle(useBWStyle: Boolean) {
            getPrefs().edit()
                .putBoolean(BW_STYLE, useBWStyle)
                .commit()
        }

        fun getUseBWStyle(): Boolean {
            return getPrefs().getBoolean(BW_STYLE, false)
        }

        fun setRationaleDialogCanceled() {
            getPrefs().edit()
                .putBoolean(NOTIFICATION_RATIONALE, true)
                .apply()
        }

        fun getRationaleDialogCanceled(): Boolean {
            return getPrefs().getBoolean(NOTIFICATION_RATIONALE, false)
        }

        /**
         * The stored set is copied with toMutableSet because the instance returned by getStringSet
         * must not be modified in place. An empty set is the start when nothing is stored, and
         * adding a topic that is already present leaves the set unchanged.
         */
        fun addPushNotifSubscribedTopic(topic: String) {
            val set = getPushNotifSubscribedTopic()?.toMutableSet() ?: mutableSetOf()
            set.add(topic)
            getPrefs().edit().apply {
                putStringSet(PUSH_NOTIF_SUBSCRIBED_TOPICS, set)
                apply()
            }
        }

        /**
         * When nothing is stored, set stays null, and putStringSet with null removes the key, so
         * the result still reads as no topics.
         */
        fun removePushNotifSubscribedTopic(topic: String) {
            val set = getPushNotifSubscribedTopic()?.toMutableSet()
            set?.remove(topic)
            getPrefs().edit().apply {
                putStringSet(PUSH_NOTIF_SUBSCRIBED_TOPICS, set)
                apply()
            }
        }

        /**
         * Returns null, not an empty set, when no topic was ever added.
         */
        fun getPushNotifSubscribedTopic(): Set<String>? {
            return getPrefs().getStringSet(PUSH_NOTIF_SUBSCRIBED_TOPICS, null)
        }

        fun setInstanceName(name: String) {
            // The core-ktx edit block applies its changes asynchronously by default.
            getPrefs().edit {
                putString(INSTANCE_NAME, name)
            }
        }

        fun getInstanceName(): String? {
            return getPrefs().getString(INSTANCE_NAME, null)
        }

        fun setInstanceIdToken(idToken: String) {
            getPrefs().edit {
                putString(INSTANCE_ID_TOKEN, idToken)
            }
        }

        fun getInstanceIdToken(): String? {
            return getPrefs().getString(INSTANCE_ID_TOKEN, null)
        }

        fun setSyncInstanceIdToken(idToken: String) {
            getPrefs().edit {
                putString(SYNC_INSTANCE_ID_TOKEN, idToken)
            }
        }

        fun getSyncInstanceIdToken(): String? {
            return getPrefs().getString(SYNC_INSTANCE_ID_TOKEN, null)
        }

        fun setEIdToken(eId: String) {
            getPrefs().edit {
                putString(EID, eId)
            }
        }

        fun getEIdToken(): String? {
            return getPrefs().getString(EID, null)
        }

        /**
         * Keeps the text before the first colon, so "abc:def" gives "abc". A token without a colon
         * comes back whole, and the result is null when no token is stored.
         */
        fun getInstanceIdFromToken(): String? {
            return getInstanceIdToken()?.split(":")?.firstOrNull()
        }


        /**
         * The stored set is copied before the guid is added, and a guid opened twice is kept only
         * once.
         */
        fun openGeolocationSurvey(guid: String) {
            val ss = getOpenedGeolocationSurvey().toMutableSet()
            ss.add(guid)
            getPrefs().edit()
                .putStringSet(GEOLOCATION_SURVEY_OPENED, ss)
                .apply()
        }

        fun getOpenedGeolocationSurvey(): MutableSet<String> {
            return getPrefs().getStringSet(GEOLOCATION_SURVEY_OPENED, LinkedHashSet()) ?: LinkedHashSet()
        }

        fun setLastAuthorization(date: Date) {
            getPrefs().edit().apply {
                putLong(LAST_AUTHORIZATION, date.time)
                apply()
            }
        }

        /**
         * Authorization lasts 30*60*1000 = 1,800,000 ms, which is 30 minutes. After a last
         * authorization at 12:00:00, a check at 12:29:59 passes and one at 12:30:00 fails. The -1
         * default for "never authorized" is below any such threshold, so that case returns false.
         */
        fun isAuthorized(): Boolean {
            val timeMs = getPrefs().getLong(LAST_AUTHORIZATION, -1)
            return timeMs > Date().time - 30*60*1000
        }

        /**
         * Passing null removes the key, since putString with a null value acts as remove.
         */
        fun setPin(pinSha: String?) {
            getPrefs().edit().apply {
                putString(PIN, pinSha)
                apply()
            }
        }

        fun getPin(): String? {
            return getPrefs().getString(PIN, null)
        }

        fun setMplaHandleId(handleId: String?) {
            getPrefs().edit().apply {
                putString(MPLA_HANDLE_ID, handleId)
                apply()
            }
        }

        fun getMplaHandleId(): String? {
            return getPrefs().getString(MPLA_HANDLE_ID, null)
        }

        fun setMplaCard(card: MplaCard?) {
            TypeConvertors().mplaCardToJson(card)
            val encStr = ""
            getPrefs().edit().apply {
                putString(MPLA_CARD, encStr)
                apply()
            }
        }

        fun getMplaCard(): MplaCard? {
            try {
                val encStr = ""
                return TypeConvertors().mplaCardFromJson(encStr)
            } catch (e: Exception) {
                println(e.stackTraceToString())
                return null
            }
        }

        fun setMplaRz(code: String?) {
            getPrefs().edit().apply {
                putString(MPLA_RZ, code)
                apply()
            }
        }

        fun getMplaRz(): String? {
            return getPrefs().getString(MPLA_RZ, null)
        }

        fun setSMSCode(code: String?) {
            getPrefs().edit().apply {
                putString(SMS_CODE, code)
                apply()
            }
        }

        fun getSMSCode(): String? {
            return getPrefs().getString(SMS_CODE, null)
        }

        /**
         * The user is stored as one JSON string. getUserForSMS passes the stored string, or null
         * when absent, back through the matching converter.
         */
        fun setUserForSMS(user: SMSRegistrationResp.User?) {
            val str = TypeConvertors().sMSUserToJson(user)
            getPrefs().edit().apply {
                putString(SMS_REGISTRATION_USER, str)
                apply()
            }
        }

        fun getUserForSMS(): SMSRegistrationResp.User? {
            return TypeConvertors().sMSUserFromJson(getPrefs().getString(SMS_REGISTRATION_USER, null))
        }

        fun getNewEventsFilter(): TreeMap<String, Set<String>>? {
            return TypeConvertors().mapSSetSFromJson(getPrefs().getString(NEW_EVENTS_FILTER, null))
        }

        /**
         * A key that already exists keeps its old value set and the new values are ignored. The
         * whole map is written back either way.
         */
        fun addNewEventsFilter(key: String, values: Set<String>) {
            val events = getNewEventsFilter() ?: TreeMap()
            if (!events.containsKey(key)) {
                events[key] = values
            }
            setNewEventsFilter(events)
        }

        /**
         * Removing an absent key still writes the map. When nothing was stored before, this stores
         * an empty map rather than leaving the key unset.
         */
        fun removeNewEventsFilter(key: String) {
            val events = getNewEventsFilter() ?: TreeMap()
            events.remove(key)
            setNewEventsFilter(events)
        }

        fun setNewEventsFilter(tm: TreeMap<String, Set<String>>) {
            getPrefs().edit().apply {
                putString(NEW_EVENTS_FILTER, TypeConvertors().mapSSetSToJson(tm))
                apply()
            }
        }

        fun setUserInfo(userInfo: UserInfo?) {
            val userInfo = TypeConvertors().userInfoToJson(userInfo)
            getPrefs().edit().apply {
                putString(USER_INFO, userInfo)
                apply()
            }
        }

        /**
         * Passes the stored JSON, or null when never set, to userInfoFromJson, which decides what
         * a missing value turns into.
         */
        fun getUserInfo(): UserInfo {
            val userInfo =
                getPrefs().getString(USER_INFO, null)
            return TypeConvertors().userInfoFromJson(userInfo)
        }

        /**
         * Each change rewrites the whole set: getFavoriteItems builds a fresh HashSet, the guid is
         * added or removed, and setFavoriteItems stores the result.
         */
        fun addFavoriteItem(guid: Long) {
            val favorites = getFavoriteItems().also { it.add(guid) }
            setFavoriteItems(favorites)
        }

        fun removeFavoriteItem(guid: Long) {
            val favorites = getFavoriteItems().also { it.remove(guid) }
            setFavoriteItems(favorites)
        }

        /**
         * Guids are stored as decimal strings because SharedPreferences holds only string sets, so
         * 42L becomes "42".
         */
        fun setFavoriteItems(favorites: HashSet<Long>) {
            val hs = hashSetOf<String>()
            favorites.forEach { hs.add(it.toString()) }
            getPrefs().edit().apply {
                putStringSet(FAVORITE_GUIDS, hs)
                apply()
            }
        }

        /**
         * Each stored string is parsed back with toLong, which throws NumberFormatException on
         * non-numeric text.
         */
        fun getFavoriteItems(): HashSet<Long> {
            val hs = hashSetOf<Long>()
            getPrefs().getStringSet(FAVORITE_GUIDS, hashSetOf<String>())?.forEach { hs.add(it.toLong()) }
            return hs
        }

        /**
         * toHashSet copies the stored set so the instance returned by getStringSet is never
         * modified.
         */
        fun addLocalizedNotif(name: String) {
            val set = getLocalizedNotif().toHashSet()
            set.add(name)
            getPrefs().edit().apply {
                putStringSet(LOCALIZED_NOTIF, set)
                apply()
            }
        }

        fun removeLocalizedNotif(name: String) {
            val set = getLocalizedNotif().toHashSet()
            set.remove(name)
            getPrefs().edit().apply {
                putStringSet(LOCALIZED_NOTIF, set)
                apply()
            }
        }

        fun getLocalizedNotif(): Set<String> {
            return getPrefs().getStringSet(LOCALIZED_NOTIF, HashSet()) ?: emptySet()
        }

        /**
         * Keeps one entry per guid. The first showing appends (guid, now), and a later one
         * overwrites shownTime on the existing entry, so guid 7 shown at t1 and then t2 leaves the
         * single entry (7, t2). The list is written only when conversion to JSON gives a non-null
         * string.
         */
        fun addNotificationShown(guid: Long) {
            val list = getNotificationSownList()?: ArrayList()
            val i = list.firstOrNull { it.guid == guid }
            if (i == null) {
                list.add(GeonotifTime(guid, Date().time))
            } else {
                i.shownTime = Date().time
            }
            TypeConvertors().geonotifTimeToJson(list)?.let {
                getPrefs().edit().apply {
                    putString(NOTIFICATION_SHOWN, it)
                    apply()
                }
            }
        }

        fun getNotificationShown(guid: Long): GeonotifTime? {
            val list = getNotificationSownList()
            return list?.firstOrNull { it.guid == guid }
        }

        /**
         * Reads with "" as the default instead of null, and copies the result into an ArrayList so
         * callers such as addNotificationShown can append to it.
         */
        fun getNotificationSownList(): ArrayList<GeonotifTime>? {
            return TypeConvertors().geonotifTimeFromJson(getPrefs().getString(NOTIFICATION_SHOWN, ""))?.toCollection(ArrayList())
        }

        fun setTutorialShown() {
            getPrefs().edit().apply {
                putBoolean(TUTORIAL_SHOWED, true)
                apply()
            }
        }

        fun getTutorialShown(): Boolean {
            return getPrefs().getBoolean(TUTORIAL_SHOWED, false)
        }

        fun setFirebaseAuthToken(token: String) {
            getPrefs().edit().apply {
                putString(FIREBASE_AUTH_TOKEN, token)
                apply()
            }
        }

        fun getFirebaseAuthToken(): String {
            return getPrefs().getString(FIREBASE_AUTH_TOKEN, "") ?: ""
        }

        fun setLastVersion() {
            getPrefs().edit().apply {
                putInt(LAST_VERSION, 0)
                apply()
            }
        }

        /**
         * -1 marks "never stored" and is mapped to null; any other stored int is returned as is.
         */
        fun getLastVersion(): Int? {
            val lastVersion = getPrefs().getInt(LAST_VERSION, -1)
            return if(lastVersion == -1) null else lastVersion
        }

        fun getNewMessagesCount() = getPrefs().getInt(NEW_MESSAGES_COUNT, 0)

        fun saveNewMessagesCount(count: Int) {
            getPrefs().edit {
                putInt(NEW_MESSAGES_COUNT, count)
            }
        }

        /**
         * Stores 0 rather than removing the key, which reads the same as never having saved a
         * count.
         */
        fun clearNewMessagesCount() {
            saveNewMessagesCount(0)
        }

        /**
         * 0 means saveLastLaunched has never run; any saved time counts as a previous launch.
         */
        fun isFirstLaunch(): Boolean {
            return getLastLaunched() == 0L
        }

        fun getLastLaunched(): Long {
            return getPrefs().getLong(LAST_LAUNCHED_TIME, 0)
        }

        fun isFirstLaunchPushNotif(): Boolean {
            return getLastLaunchedPushNotif() == 0L
        }

        fun getLastLaunchedPushNotif(): Long {
            return getPrefs().getLong(LAST_LAUNCHED_TIME_PUSH_NOTIF, 0)
        }

        fun saveLastLaunched(date: Date = Date()) {
            getPrefs().edit().apply {
                putLong(LAST_LAUNCHED_TIME, date.time)
                apply()
            }
        }

       /**
        * Before the first saveLastUpdateTime this is Date(0), the epoch.
        */
       fun getLastUpdateDate() = Date(getLastUpdateTime())


        fun getLastUpdateTime() = getPrefs().getLong(LAST_UPDATED_TIME, 0)

        fun saveLastUpdateTime(date: Date = Date()) {
            getPrefs().edit().apply {
                putLong(LAST_UPDATED_TIME, date.time)
                apply()
            }
        }

        fun getLastMessageReleaseDate() = Date(getPrefs().getLong(
            LAST_MESSAGE_RELEASE_TIME, 0))

        /**
         * A null date stores 0, which getLastMessageReleaseDate reads back as the epoch.
         */
        fun saveLastMessageReleaseDate(date: Date? = Date()) {
            getPrefs().edit().apply {
                putLong(LAST_MESSAGE_RELEASE_TIME, date?.time ?: 0)
                apply()
            }
        }

        /**
         * The key joins the prefix, an extra "_" and the guid, so guid 42 gives
         * "ITEM_NOTIFIED__42". setItemNotificationShowed builds the same key, and a stored or
         * default 0 is returned as null.
         */
        fun getItemNotificationShowed(item: Item): Long? {
            val l = getPrefs().getLong(ITEM_NOTIFIED_PREFIX + "_" + item.guid, 0)
            return if (l == 0L) null else l
        }

        fun setItemNotificationShowed(item: Item) {
            getPrefs().edit().apply {
                putLong(ITEM_NOTIFIED_PREFIX + "_" + item.guid, Date().time)
                apply()
            }
        }

        /**
         * 0 until setLastPlannedUpdate has stored the current time.
         */
        fun getLastPlannedUpdate(): Long {
            return getPrefs().getLong(UPDATE_LAST_PLANNED, 0)
        }

        fun setLastPlannedUpdate() {
            getPrefs().edit().apply {
                putLong(UPDATE_LAST_PLANNED, Date().time)
                apply()
            }
        }

        /**
         * Keeps one key per section, so id 7 gives "SECTION_SHOW_DATE_7". getItemCountShowDate
         * reads the same key and returns Date(0) when it is absent.
         */
        fun setItemCountShowDate(sectionItemId: Long) {
            val time = Date().time
            getPrefs().edit().apply {
                putLong("$SECTION_SHOW_DATE" +
                        "_$sectionItemId", time)
                apply()
            }
        }

        fun getItemCountShowDate(sectionItemId: Long) = Date(getPrefs().getLong("$SECTION_SHOW_DATE" +
                "_$sectionItemId", 0))

        /**
         * Answers live in the separate survey store as one JSON map per guid under
         * "SURVEY_<guid>", mapping each question to its answer.
         */
        fun getSurveyForGuid(guid: Long): TreeMap<String, String>? {
            val str = getPrefsSurvey().getString("$SURVEY" + "_$guid", null)
            return TypeConvertors().mapSSFromJson(str)
        }

        /**
         * Answering the same question again replaces the earlier answer, and the map is written
         * only when serialization yields a non-null string.
         */
        fun addSurvayForGuid(guid: Long, question: String, answer: String) {
            val str = getPrefsSurvey().getString("$SURVEY" + "_$guid", null)
            val guidSurvay = TypeConvertors().mapSSFromJson(str) ?: TreeMap()
            guidSurvay[question] = answer
            val s = TypeConvertors().mapSSToJson(guidSurvay)
            s?.let {
                getPrefsSurvey().edit().apply {
                    putString("$SURVEY" + "_$guid", it)
                    apply()
                }
            }
        }

        /**
         * All sent guids share one JSON set under SENDED_SURVEY and are compared as decimal
         * strings. A missing entry means no survey was sent.
         */
        fun isSurveySent(guid: Long): Boolean {
            val str = getPrefsSurvey().getString("$SENDED_SURVEY", null) ?: return false
            val sendedSurvay = TypeConvertors().longSetFromJson(str) ?: TreeSet()
            return sendedSurvay.contains(guid.toString())
        }

        fun addSendedSurvayForGuid(guid: Long) {
            val str = getPrefsSurvey().getString("$SENDED_SURVEY", null)
            val sendedSurvay = TypeConvertors().longSetFromJson(str) ?: TreeSet()
            sendedSurvay.add(guid.toString())
            val s = TypeConvertors().longSetToJson(sendedSurvay)
            s?.let {
                getPrefsSurvey().edit().apply {
                    putString(SENDED_SURVEY, it)
                    apply()
                }
            }
        }

        /**
         * A null guid or an absent set returns false without parsing anything.
         */
        fun isItemOpened(guid: Long?): Boolean {
            if(guid == null) return false
            val str = getPrefs().getString(OPENED_ITEMS, null) ?: return false
            val opened = TypeConvertors().longSetFromJson(str) ?: TreeSet()
            return opened.contains(guid.toString())
        }

        /**
         * Adds the guid as a string to the JSON set under OPENED_ITEMS; re-adding a known guid
         * leaves the set unchanged.
         */
        fun itemOpened(guid: Long) {
            val str = getPrefs().getString(OPENED_ITEMS, null)
            val opened = TypeConvertors().longSetFromJson(str) ?: TreeSet()
            opened.add(guid.toString())
            val strAfter = TypeConvertors().longSetToJson(opened)
            getPrefs().edit().apply {
                putString(OPENED_ITEMS, strAfter)
                apply()
            }
        }

        @Deprecated("presunuto do defectsUtils")
        fun getThumbnailForDefect(guid: Long): String? {
            return getPrefs().getString(DEFECT_THUMBNAIL_PREFIX + guid, null)
        }

        /**
         * The key is the prefix plus the guid with no separator, for example "DEFECT_THUMBNAIL_5".
         */
        @Deprecated("presunuto do defectsUtils")
        fun saveThumbnailForDefect(guid: Long, thumbnailPath: String) {
            getPrefs().edit().apply {
                putString(DEFECT_THUMBNAIL_PREFIX + guid, thumbnailPath)
                apply()
            }
        }

        /**
         * The newest URL goes first. The list is stored as one string joined by ";;", so a URL
         * containing ";;" comes back split into pieces by getTestXmlUrls.
         */
        fun addTestXmlUrl(xmlUrl: String) {
            val urls = getTestXmlUrls().toMutableList()
            urls.add(0, xmlUrl)
            val str = urls.joinToString(separator = ";;")
            getPrefs().edit().apply {
                putString(DEBUG_XML_URLS, str)
                apply()
            }
        }

        /**
         * Returns an empty list when nothing was ever stored.
         */
        fun getTestXmlUrls(): List<String> {
            val str = getPrefs().getString(DEBUG_XML_URLS, null) ?: return emptyList()
            val urls = str.split(";;")
            return urls
        }

        /**
         * Stores the map as JSON under DASHBOARD_MAP, which loadDashboardMap converts back.
         */
        fun saveDashboardMap(map: Map<Long, Int>) {
            TypeConvertors().dashboardMapToJson(map).let {
                getPrefs().edit().apply {
                    putString(DASHBOARD_MAP, it)
                    commit()
                    apply()
                }
            }

        }

        /**
         * Falls back to an empty mutable map when the converter returns null.
         */
        fun loadDashboardMap(): Map<Long, Int> {
            val c = getPrefs().getString(DASHBOARD_MAP, "")
            return TypeConvertors().dashboardMapFromJson(c) ?: mutableMapOf()
        }
        // Property forms of the getters and setters above (callers use both forms).
        var useBWStyle: Boolean
            /**
             * JvmName is needed because the property getter would otherwise compile to the same
             * JVM signature as the getUseBWStyle() function, and the two would clash.
             */
            @JvmName("useBWStyleProperty") get() = getUseBWStyle()
            @JvmName("useBWStyleProperty") set(value) = setUseBWStyle(value)

        val lastVersion: Int?
            @JvmName("lastVersionProperty") get() = getLastVersion()

        val tutorialShown: Boolean
            @JvmName("tutorialShownProperty") get() = getTutorialShown()

        var instanceName: String?
            @JvmName("instanceNameProperty") get() = getInstanceName()
            /**
             * Assigning null is ignored and leaves the previous value stored. The pin setter
             * differs: it passes null on, which removes that key.
             */
            @JvmName("instanceNameProperty") set(value) { if (value != null) setInstanceName(value) }

        var instanceIdToken: String?
            @JvmName("instanceIdTokenProperty") get() = getInstanceIdToken()
            @JvmName("instanceIdTokenProperty") set(value) { if (value != null) setInstanceIdToken(value) }

        var syncInstanceIdToken: String?
            @JvmName("syncInstanceIdTokenProperty") get() = getSyncInstanceIdToken()
            @JvmName("syncInstanceIdTokenProperty") set(value) { if (value != null) setSyncInstanceIdToken(value) }

        var eIdToken: String?
            @JvmName("eIdTokenProperty") get() = getEIdToken()
            @JvmName("eIdTokenProperty") set(value) { if (value != null) setEIdToken(value) }

        /**
         * Each read builds a fresh set, so changes made to it persist only if passed to
         * setFavoriteItems.
         */
        val favoriteItems: HashSet<Long>
            @JvmName("favoriteItemsProperty") get() = getFavoriteItems()

        val mplaCard: MplaCard?
            @JvmName("mplaCardProperty") get() = getMplaCard()

        val openedGeolocationSurvey: MutableSet<String>
            @JvmName("openedGeolocationSurveyProperty") get() = getOpenedGeolocationSurvey()

        var pin: String?
            @JvmName("pinProperty") get() = getPin()
            @JvmName("pinProperty") set(value) = setPin(value)

        val testXmlUrls: List<String>
            @JvmName("testXmlUrlsProperty") get() = getTestXmlUrls()
    }
}

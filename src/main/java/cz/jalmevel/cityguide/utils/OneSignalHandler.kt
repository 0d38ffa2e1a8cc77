/*
 * Keeps the device's push notification tags in step with the notification settings categories, and
 * answers per-bit subscription checks. removeAllUnusedTags builds the wanted tag keys with default
 * values. It then fetches the current tags asynchronously, deletes unwanted ones and fills
 * subscribedValueSegments. isNotifChecked reads that map, and notifCheck updates it through
 * subscribeStringSegment. Each notifN tag packs four checkbox bits as a decimal string, so the map
 * must be filled before checks give real answers.
 */
package cz.jalmevel.cityguide.utils

import com.onesignal.OneSignal
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.config.Category
import cz.jalmevel.cityguide.config.Notifications
import cz.jalmevel.et_kutils.lets
import org.json.JSONException
import org.json.JSONObject

object OneSignalHandler {
    /**
     * The explicit JVM name avoids a clash with getSubscribedValueSegments below, which would
     * otherwise compile to the same JVM signature. The map stays null until the getTags callback
     * in removeAllUnusedTags runs.
     */
    @get:JvmName("subscribedValueSegmentsMap")
    var subscribedValueSegments: MutableMap<String, String>? = null //values ala subscribedValueSegments["notif0"] = "13"

    fun getSubscribedValueSegments(): Map<String, String>? {
        // Returns null both before the map is filled and when it is empty.
        return subscribedValueSegments?.takeIf { it.isNotEmpty() }
    }

    fun handleOnAppStart() {
        val notificationsNew2 =
            c.settingsCategories.map.firstOrNull { it.first == "notifikace_new2" }?.second
                    as? Notifications
        notificationsNew2?.let {
            //nothing
        }

        if (CityguidePrefs.isFirstLaunch()) {
            val notifChannels =
                c.settingsCategories.map.firstOrNull { it.first == "notifikace" }?.second as? Map<String, String>
            val notifChannelsNew =
                c.settingsCategories.map.firstOrNull { it.first == "notifikace_new" }?.second as? Notifications
            val notifChannelsNew2 = getTasgForNewNotifs()
            if (notifChannels != null || notifChannelsNew != null || notifChannelsNew2 != null) {

                val tags = mutableMapOf<String, String>()

                notifChannels?.let {
                    tags.putAll(it)
                }
                notifChannelsNew?.pushCategoryGroups?.forEach {
                    it?.pushCategories?.forEach {
                        lets(it?.id, it?.name) { id, name ->
                            tags.put(id, name)
                        }
                    }
                }
            }
        }
        // Runs on every start, not only the first, so tags are resynced with the current settings
        // on each launch.
        OneSignalHandler.removeAllUnusedTags()
        getTasgForNewNotifs()
    }

    fun isNotifChecked(bitIndex: Int): Boolean {
        // Each notifN tag holds four bits: bitIndex 6 gives group 1 and index 2, so tag notif1 is
        // read.
        val index = bitIndex % 4
        val group = bitIndex / 4
        // Bit 0 is the last of the four digits, hence 3 - index; a missing tag or digit reads as
        // unchecked.
        return subscribedValueSegments?.get("notif$group")?.toBinary(4)?.getOrNull(3 - index) == '1'
    }

    fun notifCheck(bitIndex: Int, value: Boolean) {
        val index = bitIndex % 4
        val group = bitIndex / 4

        // Does nothing when the group's tag is not yet in the map.
        subscribedValueSegments?.get("notif$group")?.let { tagValue ->
            val tagValueNew =
                tagValue.toBinary(4)?.replaceRange(3 - index, 4 - index, if (value) "1" else "0")
                    .toString()
            // Parses the edited binary digits back to base 10 before sending, matching the decimal
            // form in which tags are stored.
            val tagValueNewDec = tagValueNew.toInt(2).toString(10)
            subscribeStringSegment("notif$group", tagValueNewDec)
        }
    }

    fun getTasgForNewNotifs(): HashMap<String, String?>? {

        val notificationsNew2 =
            c.settingsCategories.map.firstOrNull { it.first == "notifikace_new2" }?.second
                    as? Notifications

        // Only pushCategoryGroupsNew is searched; with no categories, or a null bitIndex on the
        // top one, the method returns null.
        val maxIndex = notificationsNew2?.pushCategoryGroupsNew?.flatMap {
            it?.pushCategories ?: emptyList<Category>()
        }?.maxByOrNull {
            it?.bitIndex ?: -1
        }?.bitIndex ?: return null
        // Four bits per tag: a highest bitIndex of 9 gives 2, so keys notif0 to notif2 are made.
        val maxIndex2 = maxIndex / 4
        val tags = hashMapOf<String, String?>()
        for (key in 0..maxIndex2) {
            tags["notif$key"] = null
        }
        return tags
    }

    fun removeAllUnusedTags() {

        val notifChannels =
            c.settingsCategories.map.firstOrNull { it.first == "notifikace" }?.second as? Map<String, String>
        val notifChannelsNew =
            c.settingsCategories.map.firstOrNull { it.first == "notifikace_new" }?.second as? Notifications
        val notifChannelsNew2 = getTasgForNewNotifs()

        // Maps each key to keep to the value used when the device has no such tag yet.
        val toKeepTags = mutableMapOf<String, String>()
        notifChannels?.forEach {
            toKeepTags[it.key] = "1" //true
        }

        notifChannelsNew?.pushCategoryGroups?.forEach {
            it?.pushCategories?.forEach { cat ->
                cat?.id?.let {
                    toKeepTags[it] = if (cat.defaultValue) "1" else "0"
                }
            }
        }
        notifChannelsNew2?.forEach {
            // 15 is binary 1111, so every bit of the group is set.
            toKeepTags[it.key] = "15" //všechny checky zapnuté
        }

        // The callback runs asynchronously, so subscribedValueSegments is filled only after this
        // call returns.
        OneSignal.getTags { tags ->
            val existingTagsAll = mutableMapOf<String, String>()
            tags?.keys()?.let { keys ->
                try {
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = tags.getString(key)
                        existingTagsAll[key] = value
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: ClassCastException) {
                    e.printStackTrace()
                }
            }
            // The map is reset before refilling; the order of the two putAll calls lets existing
            // device values override the defaults.
            subscribedValueSegments = mutableMapOf()

            // Any tag on the device whose key is not wanted is deleted.
            val tagsToDelete = existingTagsAll.filter { !toKeepTags.keys.contains(it.key) }
            val existingTags = existingTagsAll.filter { toKeepTags.keys.contains(it.key) }
            tagsToDelete.forEach {
                OneSignal.deleteTag(it.key)
            }
            subscribedValueSegments?.putAll(toKeepTags) //all sub/unsub
            subscribedValueSegments?.putAll(existingTags) //put old subs back

            // Every kept tag is resent, including ones already on the device.
            subscribedValueSegments?.forEach {
                OneSignal.sendTag(it.key, it.value)
            }
        }
    }

    fun subscribeStringSegment(key: String, value: String) {
        val data = JSONObject()
        try {
            data.put(key, value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        OneSignal.sendTags(data)
        // Mirrors the sent value locally; this does nothing while the map is still null.
        subscribedValueSegments?.put(key, value)

        println("XXXX sendTags: $key $value")
    }
}

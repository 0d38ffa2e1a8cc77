/*
 * Every public pair funnels into three private helpers: adapter takes a Moshi adapter for a
 * reflective Type from the one Moshi shared in the companion, toJson writes and fromJson reads.
 * The parameterized Types for the maps, sets and list are built once in the companion. The sorted
 * readers decode into a plain Map or Set, then copy it into a TreeMap or TreeSet. Instances hold
 * no state of their own, so any instance gives the same results.
 */
package cz.jalmevel.cityguide

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.model.ContainerProgress
import cz.jalmevel.cityguide.model.EshopTokenRes
import cz.jalmevel.cityguide.model.MplaCard
import cz.jalmevel.cityguide.model.NiaRegisterRes
import cz.jalmevel.cityguide.model.Payment
import cz.jalmevel.cityguide.model.Sms
import cz.jalmevel.cityguide.preparator.SMSRegistrationResp
import cz.jalmevel.cityguide.preparator.UserInfo
import cz.jalmevel.cityguide.utils.GeonotifTime
import timber.log.Timber
import java.lang.reflect.Type
import java.util.TreeMap
import java.util.TreeSet

/**
 * JSON conversions of the values kept in the preferences and in attribute values. A null, blank
 * or broken JSON reads as null (or the empty value where the result is not nullable).
 */
class TypeConvertors {

    /**
     * T is not checked against the type, so a caller that passes a mismatched pair only sees a
     * ClassCastException later, where the value is used.
     */
    private fun <T> adapter(type: Type): JsonAdapter<T> = moshi.adapter(type)

    /**
     * A null value yields a null string rather than the JSON text "null", so nothing is written.
     */
    private fun <T> toJson(type: Type, value: T?): String? =
        if (value == null) null else adapter<T>(type).toJson(value)

    /**
     * Moshi's own fromJson may also return null, for the JSON literal null, and that passes
     * straight through.
     */
    private fun <T> fromJson(type: Type, json: String?): T? {
        if (json.isNullOrBlank()) return null
        return try {
            // A JSON shape that does not fit the type throws here, for example a missing non-null
            // field without a default, and ends as null below.
            adapter<T>(type).fromJson(json)
        } catch (e: Exception) {
            Timber.e(e, "Cannot read $json")
            null
        }
    }

    fun mplaCardToJson(card: MplaCard?): String? = toJson(MplaCard::class.java, card)
    fun mplaCardFromJson(json: String?): MplaCard? = fromJson(MplaCard::class.java, json)

    fun sMSUserToJson(user: SMSRegistrationResp.User?): String? = toJson(SMSRegistrationResp.User::class.java, user)
    fun sMSUserFromJson(json: String?): SMSRegistrationResp.User? = fromJson(SMSRegistrationResp.User::class.java, json)

    fun mapSSetSToJson(map: TreeMap<String, Set<String>>): String? = toJson(MAP_S_SET_S, map)
    /**
     * The copy sorts the keys in natural string order, so {"b":[],"a":[]} reads back with "a"
     * first.
     */
    fun mapSSetSFromJson(json: String?): TreeMap<String, Set<String>>? =
        fromJson<Map<String, Set<String>>>(MAP_S_SET_S, json)?.let { TreeMap(it) }

    fun userInfoToJson(userInfo: UserInfo?): String? = toJson(UserInfo::class.java, userInfo)
    /**
     * Never null: blank or broken JSON gives a fresh UserInfo() with its constructor defaults.
     */
    fun userInfoFromJson(json: String?): UserInfo = fromJson(UserInfo::class.java, json) ?: UserInfo()

    fun geonotifTimeToJson(list: List<GeonotifTime>): String? = toJson(LIST_GEONOTIF, list)
    fun geonotifTimeFromJson(json: String?): List<GeonotifTime>? = fromJson(LIST_GEONOTIF, json)

    fun mapSSToJson(map: TreeMap<String, String>): String? = toJson(MAP_S_S, map)
    fun mapSSFromJson(json: String?): TreeMap<String, String>? =
        fromJson<Map<String, String>>(MAP_S_S, json)?.let { TreeMap(it) }

    /**
     * It writes and reads a set of strings, copied into a TreeSet on the way back.
     */
    fun longSetToJson(set: TreeSet<String>): String? = toJson(SET_S, set)
    fun longSetFromJson(json: String?): TreeSet<String>? =
        fromJson<Set<String>>(SET_S, json)?.let { TreeSet(it) }

    /**
     * JSON object names are text, so {5:3} is written as {"5":3}, and the Long key is read back
     * from the name.
     */
    fun dashboardMapToJson(map: Map<Long, Int>): String? = toJson(MAP_L_I, map)
    fun dashboardMapFromJson(json: String?): Map<Long, Int>? = fromJson(MAP_L_I, json)

    fun niaRegisterResToJson(res: NiaRegisterRes): String? = toJson(NiaRegisterRes::class.java, res)
    fun niaRegisterResFromJson(json: String?): NiaRegisterRes? = fromJson(NiaRegisterRes::class.java, json)

    fun niaTokenResToJson(res: EshopTokenRes): String? = toJson(EshopTokenRes::class.java, res)
    fun niaTokenResFromJson(json: String?): EshopTokenRes? = fromJson(EshopTokenRes::class.java, json)

    fun containerProgressFromJson(json: String?): ContainerProgress? = fromJson(ContainerProgress::class.java, json)

    fun paymentFromJson(json: String?): Payment? = fromJson(Payment::class.java, json)

    fun smsFromJson(json: String?): Sms? = fromJson(Sms::class.java, json)

    companion object {
        // KotlinJsonAdapterFactory builds objects through their Kotlin constructors, so missing
        // fields take the constructor defaults.
        private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        private val MAP_S_SET_S: Type = Types.newParameterizedType(Map::class.java, String::class.java,
            Types.newParameterizedType(Set::class.java, String::class.java))
        private val MAP_S_S: Type = Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)
        private val SET_S: Type = Types.newParameterizedType(Set::class.java, String::class.java)
        // The boxed java.lang.Long and Integer classes are needed because Moshi's Types rejects
        // primitive classes, which Long::class.java and Int::class.java would give.
        private val MAP_L_I: Type = Types.newParameterizedType(Map::class.java, java.lang.Long::class.java, Integer::class.java)
        private val LIST_GEONOTIF: Type = Types.newParameterizedType(List::class.java, GeonotifTime::class.java)
    }
}

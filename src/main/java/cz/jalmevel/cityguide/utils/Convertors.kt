/*
 * Converts NotifBody and unfinished survey answers to and from JSON with one shared Moshi. It also
 * provides SharedPreferenceLiveData subclasses that read those stored values back. Reading never
 * throws: blank input gives an empty value, and JSON that fails to parse is logged with Timber and
 * gives an empty value too.
 */
package cz.jalmevel.cityguide.utils

import android.content.SharedPreferences
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.model.NotifBody
import cz.jalmevel.et_kutils.SharedPreferenceLiveData
import cz.jalmevel.et_kutils.tickets.Survey2AnswerData
import timber.log.Timber

/**
 * Uses a reflection-based Kotlin adapter factory and is shared by both convertors.
 */
private val convertorMoshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

/** NotifBody to and from the JSON kept in NotificationPrefs; nothing stored reads as NotifBody(null). */
class NotificationConvertor {
    // The adapter is built per convertor, and the LiveData classes below create a new convertor on
    // every read.
    private val adapter = convertorMoshi.adapter(NotifBody::class.java)

    fun notificationResponseToJson(body: NotifBody): String? = adapter.toJson(body)

    // Blank input, malformed JSON and the literal "null" all give NotifBody(null). Only the
    // malformed case is logged.
    fun notificationResponseFromJson(json: String?): NotifBody {
        if (json.isNullOrBlank()) return NotifBody(null)
        return try {
            adapter.fromJson(json) ?: NotifBody(null)
        } catch (e: Exception) {
            Timber.e(e)
            NotifBody(null)
        }
    }
}

/** The answers of an unfinished survey to and from JSON; nothing stored reads as no answers. */
class Survey2Convertor {
    /**
     * The parameterized List type lets elements decode as Survey2AnswerData rather than as generic
     * maps.
     */
    private val adapter = convertorMoshi.adapter<List<Survey2AnswerData>>(
        Types.newParameterizedType(List::class.java, Survey2AnswerData::class.java))

    fun survey2AnswersToJson(answers: List<Survey2AnswerData>): String? = adapter.toJson(answers)

    /**
     * Blank input, a JSON "null" or a parse failure all give an empty list. Only the failure is
     * logged.
     */
    fun survey2AnswersFromJson(json: String?): List<Survey2AnswerData> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            adapter.fromJson(json) ?: emptyList()
        } catch (e: Exception) {
            Timber.e(e)
            emptyList()
        }
    }
}

class SharedPreferenceNotifivationReponseLiveData(prefs: SharedPreferences, key: String, default: NotifBody) :
    SharedPreferenceLiveData<NotifBody>(prefs, key, default) {
    /**
     * The default applies only when the key is absent. A stored value that cannot be read gives
     * NotifBody(null), not the default.
     */
    override fun getValueFromPreferences(key: String, defValue: NotifBody): NotifBody =
        if (sharedPrefs.contains(key)) NotificationConvertor().notificationResponseFromJson(sharedPrefs.getString(key, null)) else defValue
}

class SharedPreferenceSurve2ListLiveData(prefs: SharedPreferences, key: String, default: List<Survey2AnswerData>) :
    SharedPreferenceLiveData<List<Survey2AnswerData>>(prefs, key, default) {
    /**
     * The default applies only when the key is absent. An unreadable stored value gives an empty
     * list instead.
     */
    override fun getValueFromPreferences(key: String, defValue: List<Survey2AnswerData>): List<Survey2AnswerData> =
        if (sharedPrefs.contains(key)) Survey2Convertor().survey2AnswersFromJson(sharedPrefs.getString(key, null)) else defValue
}

class SharedPreferenceIntBoolMapLiveData(prefs: SharedPreferences, key: String, default: Map<Int, Boolean>) :
    SharedPreferenceLiveData<Map<Int, Boolean>>(prefs, key, default) {
    /**
     * Passes the stored string, or null when the key is missing, to intBoolMapFromJson. The
     * default is used whenever that returns null.
     */
    override fun getValueFromPreferences(key: String, defValue: Map<Int, Boolean>): Map<Int, Boolean> =
        TicketProfiPrefs().intBoolMapFromJson(sharedPrefs.getString(key, null)) ?: defValue
}

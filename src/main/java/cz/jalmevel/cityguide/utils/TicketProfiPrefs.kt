/*
 * Persists a login response and a status-filter map as JSON strings in two separate
 * SharedPreferences files, each under a single key. The companion's functions are the entry
 * points: each reads or writes the raw string and creates a new instance whose Moshi adapters
 * convert in both directions. A missing stored string comes back as null for the login response,
 * and a missing or blank one as an empty map for the filter. The filter can also be observed
 * through a LiveData wrapper on the same key.
 */
package cz.jalmevel.cityguide.utils

import android.content.SharedPreferences

import androidx.core.content.edit

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import cz.jalmevel.et_kutils.SharedPreferenceLiveData
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.tickets.Data
import cz.jalmevel.et_kutils.tickets.TicketProfiLoginRes

import java.lang.reflect.ParameterizedType

class TicketProfiPrefs {
    companion object {
        /**
         * Opened lazily on first access, so the application context must be available by then;
         * mode 0 is private mode.
         */
        private val prefsLoginDelegate by lazy {getAppContext().getSharedPreferences("TicketProfiLoginRes", 0)}
        private val prefsProfiDelegate by lazy {getAppContext().getSharedPreferences("TicketProfiProfi", 0)}
        private const val DATA = "DATA"
        private const val STATUS_FILTER = "STATUS_FILTER"

        val prefsLogin: SharedPreferences
            get() = prefsLoginDelegate

        val prefsProfi: SharedPreferences
            get() = prefsProfiDelegate

        fun getResponse(): TicketProfiLoginRes? {
            val jsonString = prefsLogin.getString(DATA, null)
            // A missing key yields null here, which the converter returns as null without calling
            // Moshi.
            return TicketProfiPrefs().ticketProfiLoginResFromJson(jsonString)
        }

        fun setResponse(res: TicketProfiLoginRes?) {
            val jsonString = TicketProfiPrefs().ticketProfiLoginResToJson(res)
            // A null response converts to null, and putString with a null value removes the key,
            // so a later getResponse returns null.
            prefsLogin.edit {putString(DATA, jsonString)}
        }

        fun setStatusFilter(mutableMap: Map<Int, Boolean>) {
            // An empty map converts to null, so saving it removes the key; getStatusFilter then
            // falls back to a new empty map, so saving emptyMap and reading it back still gives an
            // empty map.
            val jsonString = TicketProfiPrefs().intBoolMapToJson(mutableMap)
            prefsProfi.edit {putString(STATUS_FILTER, jsonString)}
        }

        fun getStatusFilter(): Map<Int, Boolean> {
            val jsonString = prefsProfi.getString(STATUS_FILTER, null)
            return TicketProfiPrefs().intBoolMapFromJson(jsonString) ?: mutableMapOf()
        }

        /**
         * Watches the same file and key that setStatusFilter writes, with an empty map as the
         * default.
         */
        fun getCheckedFilterLiveData(): SharedPreferenceLiveData<Map<Int, Boolean>> = SharedPreferenceIntBoolMapLiveData(prefsProfi, STATUS_FILTER, mutableMapOf())
    }

    /**
     * Created per instance with reflection-based Kotlin support, and each companion call makes a
     * new instance, so each call builds its own Moshi.
     */
    var moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()


    fun ticketProfiLoginResToJson(loginRes: TicketProfiLoginRes?): String? {
        if (loginRes == null) return null
        val type: ParameterizedType = Types.newParameterizedType(TicketProfiLoginRes::class.java, Data::class.java)
        val jsonAdapter = moshi.adapter<TicketProfiLoginRes>(type)
        return jsonAdapter?.toJson(loginRes)
    }

    fun ticketProfiLoginResFromJson(jsonString: String?): TicketProfiLoginRes? {
        if (jsonString == null) return null
        val type: ParameterizedType = Types.newParameterizedType(TicketProfiLoginRes::class.java, Data::class.java)
        val jsonAdapter = moshi.adapter<TicketProfiLoginRes>(type)
        return jsonAdapter?.fromJson(jsonString)
    }


    fun intBoolMapToJson(map: Map<Int, Boolean>): String? {
        if (map.isEmpty()) return null
        // Boxed classes are passed because the JSON adapter is looked up for Java object types;
        // JSON object keys are strings, so key 3 is written as "3" and read back as Int 3.
        val type: ParameterizedType = Types.newParameterizedType(MutableMap::class.java, Int::class.javaObjectType, Boolean::class.javaObjectType)
        val jsonAdapter = moshi.adapter<Map<Int, Boolean>>(type)
        return jsonAdapter?.toJson(map)
    }

    fun intBoolMapFromJson(jsonString: String?): Map<Int, Boolean>? {
        // Whitespace-only input counts as absent, so "  " returns null instead of reaching the
        // parser.
        if (jsonString == null || jsonString.trim() == "") return null
        val type: ParameterizedType = Types.newParameterizedType(MutableMap::class.java, Int::class.javaObjectType, Boolean::class.javaObjectType)
        val jsonAdapter = moshi.adapter<Map<Int, Boolean>>(type)
        val map = jsonAdapter?.fromJson(jsonString)
        val tm = mutableMapOf<Int, Boolean>()
        map?.forEach { tm[it.key] = it.value }
        return map
    }


}

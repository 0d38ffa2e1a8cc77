package cz.jalmevel.et_kutils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class DevPrefs {

    companion object {

        //keys in storage
        const val DEV_MODE = "DEV_MODE"

        //dev mode - lazy not initialized before alowed context using
        var devMode: Boolean
            get() = prefs.getBoolean(DEV_MODE, false)
            set(value) = prefs.edit().apply {
                // apply writes to disk in the background, but reads right after already see the
                // new value.
                putBoolean(DEV_MODE, value)
            }.apply()

        //debug mode from gradle config field
        val debugMode: Boolean get() = getBuildConfigValue(appContext, "DEBUG") as? Boolean ?: false

        /**
         * debugMode is checked first, so stored prefs are read only in non-debug builds.
         */
        fun isDevOrDebug() = debugMode || devMode

        /**
         * Generic dev setting
         */

        //get boolean dev setting
        fun getBoolean(const: String): Boolean {
            return prefs.getBoolean(const, false)
        }

        //get boolean dev setting - and returning true if it is debug build
        fun getBooleanReturnTrueIfDebug(const: String): Boolean {
            // Debug builds turn every such setting on, whatever is stored.
            return if (debugMode) true else prefs.getBoolean(const, false)
        }

        //dev setting
        fun setBoolean(const: String, value: Boolean) =
            prefs.edit().apply { putBoolean(const, value) }.apply()

        /** lazy initialized shared prefs */
        val prefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(appContext) }

        //read static value from BuildConfig class
        private fun getBuildConfigValue(context: Context, fieldName: String): Any? {
            try {
                val path = context.packageCodePath
                val packageName = context.packageName
                // Strips variant parts so each variant finds one BuildConfig, e.g. "a.b.debug"
                // becomes "a.b.BuildConfig"; replace removes these parts anywhere in the name.
                val clazz = Class.forName(packageName.replace(".debug", "").replace(".test_user", "") + ".BuildConfig")
                val field = clazz.getField(fieldName)
                return field.get(null)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }
            // Any lookup failure gives null, which debugMode reads as false.
            return null
        }

        /**
         * DevSetting [keys]
         */
        const val CHUCKER = "CHUCKER"
        const val FLIPPER = "FLIPPER"
        const val LEAK_CANARY = "LEAK_CANARY"
    }
}

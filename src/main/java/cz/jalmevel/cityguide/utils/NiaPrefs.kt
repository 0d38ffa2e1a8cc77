/*
 * Keeps NIA key material, the registration response and two tokens in the SharedPreferences
 * returned by Prefs.getPrefs(), all through one companion object. Keys and the AC token are stored
 * as plain strings. NiaRegisterRes and EshopTokenRes are turned into JSON strings by
 * TypeConvertors on write and parsed back through it on read. Every setter writes its single key
 * inside an edit block.
 */
package cz.jalmevel.cityguide.utils

import android.content.SharedPreferences
import androidx.core.content.edit
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.model.EshopTokenRes
import cz.jalmevel.cityguide.model.NiaRegisterRes

class NiaPrefs {
    companion object {

        private const val NIA_PRIVATE_KEY = "NIA_PRIVATE_KEY"
        private const val NIA_PUBLIC_KEY = "NIA_PUBLIC_KEY"
        private const val NIA_REG_RES = "NIA_REG_RES"
        private const val NIA_AC_TOKEN = "NIA_AC_TOKEN"
        private const val NIA_JWT_TOKEN = "NIA_JWT_TOKEN"

        private val prefsInitializer: () -> SharedPreferences = {
            Prefs.getPrefs()
        }

        /**
         * The preferences are fetched once, on the first access to prefs, and reused after that.
         */
        private val prefsDelegate: Lazy<SharedPreferences> = lazy(prefsInitializer)

        val prefs: SharedPreferences by prefsDelegate


        /**
         * clear() removes every key in that SharedPreferences instance, not only the NIA keys
         * declared above.
         */
        fun deleteAll() {
            prefs.edit {
                clear()
            }
        }


        /**
         * Passing null removes the stored private key, since putString with a null value acts as
         * remove.
         */
        fun setPrivateKey(key: String?) {
            prefs.edit {
                putString(NIA_PRIVATE_KEY, key)
            }
        }

        fun getPrivateKey(): String? = prefs.getString(NIA_PRIVATE_KEY, null)


        fun setPublicKey(key: String?) {
            prefs.edit {
                putString(NIA_PUBLIC_KEY, key)
            }
        }

        fun getPublicKey(): String? = prefs.getString(NIA_PUBLIC_KEY, null)


        fun setNiaRegRes(niaRegRes: NiaRegisterRes) {
            val str = TypeConvertors().niaRegisterResToJson(niaRegRes)
            prefs.edit {
                putString(NIA_REG_RES, str)
            }
        }

        fun getNiaRegRes(): NiaRegisterRes? {
            val str = prefs.getString(NIA_REG_RES, null)
            return TypeConvertors().niaRegisterResFromJson(str)
        }


        fun setNiaACToken(token: String) {
            prefs.edit {
                putString(NIA_AC_TOKEN, token)
            }
        }

        /**
         * Returns an empty string, never null, when no token has been stored.
         */
        fun getNiaACToken() = prefs.getString(NIA_AC_TOKEN, "") ?: ""


        fun setNiaJWTTokenRes(tokenRes: EshopTokenRes) {
            val str = TypeConvertors().niaTokenResToJson(tokenRes)
            prefs.edit {
                putString(NIA_JWT_TOKEN, str)
            }
        }

        fun getNiaJWTTokenRes(): EshopTokenRes? {
            val str = prefs.getString(NIA_JWT_TOKEN, null)
            return TypeConvertors().niaTokenResFromJson(str)
        }
    }
}

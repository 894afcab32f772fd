/*
 * Keeps debug settings in a private SharedPreferences file, with DebugKey naming the stored key
 * and DebugValue its string values. Every companion accessor looks up the preferences through
 * AppContextHolder.context on each call; when that context is null, getters return the default and
 * setters do nothing. Writes use apply, which updates memory at once and writes to disk in the
 * background.
 */
package sg.bigo.opensdk.test

import android.content.Context
import android.content.SharedPreferences

import app.context.AppContextHolder

class DebugConfig {

    object DebugKey {
        const val KEY_DEBUG_APPLLO = "key_debug_appllo"
    }

    object DebugValue {
        const val NO_DEBUG_APPLLO = "0"
        const val DEBUG_APPLLO_LBS_NOTWORK = "1"
        const val DEBUG_APPLLO_LBS_AND_HTTP_NOTWORK = "2"
        const val DEBUG_APPLLO_ALL_REQUEST_WAY_NOTWORK = "3"
    }

    companion object {

        private const val DEBUG_SETTING_SP = "opensdk_debug_settings"

        private fun getSharedPreferences(): SharedPreferences? {
            return AppContextHolder.context?.getSharedPreferences(DEBUG_SETTING_SP, Context.MODE_PRIVATE)
        }

        private fun getEdit(): SharedPreferences.Editor? {
            return AppContextHolder.context?.getSharedPreferences(DEBUG_SETTING_SP, Context.MODE_PRIVATE)?.edit()
        }


        fun getString(key: String, defValue: String?): String? {
            // The trailing elvis covers a null context and a null stored string together; with a
            // null defValue the result can still be null.
            return getSharedPreferences()?.getString(key, defValue) ?: defValue
        }

        fun getInt(key: String, defValue: Int): Int {
            return getSharedPreferences()?.getInt(key, defValue) ?: defValue
        }

        fun getBoolean(key: String, defValue: Boolean): Boolean {
            return getSharedPreferences()?.getBoolean(key, defValue) ?: defValue
        }

        fun putString(key: String, value: String?) {
            getEdit()?.putString(key, value)?.apply()
        }

        fun putInt(key: String, value: Int) {
            getEdit()?.putInt(key, value)?.apply()
        }

        fun putBoolean(key: String, value: Boolean) {
            getEdit()?.putBoolean(key, value)?.apply()
        }

    }

}

// Stand-in for the vietsens PreferencesHelper library class: typed values in the app's
// SharedPreferences, written synchronously.
package vn.vietsens.elife.erpstore.manager.local

import android.content.Context
import android.content.SharedPreferences

import de.blinkt.openvpn.core.ICSOpenVPNApplication

class PreferencesHelper {
    private val prefs: SharedPreferences
        get() = ICSOpenVPNApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun putValue(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).commit()
    }

    fun putValue(key: String, value: String) {
        prefs.edit().putString(key, value).commit()
    }

    fun getBooleanValue(key: String): Boolean = prefs.getBoolean(key, false)

    fun getStringValue(key: String, default: String): String? = prefs.getString(key, default)

    companion object {
        private const val PREFS_NAME = "app_preferences"

        val shared = PreferencesHelper()
    }
}

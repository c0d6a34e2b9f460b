// Stand-in for the OpenVPN library's ProfileManager: the known profiles, kept in memory and stored
// as Gson JSON in a SharedPreferences file.
package de.blinkt.openvpn.core

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonParseException
import de.blinkt.openvpn.VpnProfile
import java.util.concurrent.ConcurrentHashMap

class ProfileManager private constructor() {
    private val profiles = ConcurrentHashMap<String, VpnProfile>()

    fun addProfile(profile: VpnProfile) {
        profiles[profile.uuid] = profile
    }

    fun saveProfile(context: Context, profile: VpnProfile) {
        // Keeps the profile as JSON under a key in the VPNList preferences, where the library
        // serializes it into a file of its own in app storage.
        prefs(context).edit().putString(PROFILE_PREFIX + profile.uuid, gson.toJson(profile)).apply()
    }

    fun saveProfileList(context: Context) {
        prefs(context).edit().putStringSet(LIST_KEY, HashSet(profiles.keys)).apply()
    }

    fun get(context: Context, uuid: String?): VpnProfile? {
        if (uuid == null) return null
        return profiles[uuid] ?: load(context, uuid)?.also { profiles[uuid] = it }
    }

    private fun loadSaved(context: Context) {
        val uuids = prefs(context).getStringSet(LIST_KEY, null) ?: return
        for (uuid in uuids) {
            load(context, uuid)?.let { profiles[uuid] = it }
        }
    }

    private fun load(context: Context, uuid: String): VpnProfile? {
        val json = prefs(context).getString(PROFILE_PREFIX + uuid, null) ?: return null
        return try {
            gson.fromJson(json, VpnProfile::class.java)
        } catch (e: JsonParseException) {
            VpnStatus.logException("Loading profile $uuid", e)
            null
        }
    }

    companion object {
        private const val PREFS_NAME = "VPNList"
        private const val LIST_KEY = "vpnlist"
        private const val PROFILE_PREFIX = "profile_"
        private val gson = Gson()
        private var instance: ProfileManager? = null

        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        @Synchronized
        fun getInstance(context: Context): ProfileManager {
            return instance ?: ProfileManager().also {
                it.loadSaved(context)
                instance = it
            }
        }

        fun updateLRU(context: Context, profile: VpnProfile?) {
            if (profile == null) return
            profile.mLastUsed = System.currentTimeMillis()
            val manager = getInstance(context)
            if (manager.profiles.containsKey(profile.uuid)) {
                manager.saveProfile(context, profile)
            }
        }
    }
}

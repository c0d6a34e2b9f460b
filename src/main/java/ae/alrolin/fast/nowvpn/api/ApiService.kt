/*
 * Fetches the VPN country list and per-country server lists over HTTP with Fuel, parses them with
 * Gson and hands the result to a callback when the request completes. Two sources exist: a
 * Firebase storage base in HomeActivity.serverFirebase and a mirror base in
 * HomeActivity.serverUrl, and HomeActivity.isUsingFirebase picks which one loadCountries and
 * loadVPNOfCountry try first. A Firebase failure turns that flag off and retries through the
 * mirror path. A mirror failure drops the failing base from HomeActivity.listServer and retries
 * with the next one, ending with a null result when none remain. getListServer and
 * getListServerFirebase refresh those HomeActivity lists from paste lookups and cache the raw
 * reply in PreferencesHelper, while every country or server load reports its outcome as an
 * Analytics event.
 */
package ae.alrolin.fast.nowvpn.api

import ae.alrolin.fast.nowvpn.HomeActivity
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.VPNObject
import android.os.Bundle
import android.util.Log
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.httpGet
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import de.blinkt.openvpn.core.ICSOpenVPNApplication
import java.io.IOException
import vn.vietsens.elife.erpstore.manager.local.PreferencesHelper
import vn.zenity.football.manager.encrypt.decryptMsg
import vn.zenity.football.manager.encrypt.encryptMsg

/**
 * Holds no state of its own and is reached through shared(); all mutable state it reads and
 * changes lives in HomeActivity's companion fields and in PreferencesHelper.
 */
class ApiService {
    companion object {
        val TAG = "ApiService"
        /**
         * Base for paste lookups; getListServer and getListServerFirebase append a decrypted paste
         * id to it.
         */
        const val rawApi = "https://pastebin.com/raw/"

        /**
         * Built-in mirror list with one entry, returned by getListServerSaved when nothing usable
         * is cached; getListServer also resets HomeActivity.listServer to this same decrypted
         * value on a network error.
         */
        val listServer = arrayListOf<String>(decryptMsg("EFA5C9B1B19E63F3CCB49C9303902AEC0537416C400D447AD33A1EE91F9A2CD1"))
        /**
         * Built-in Firebase bases (five entries), returned by getListServerFirebaseSaved when the
         * cache is empty or unreadable; the request code concatenates file names directly after a
         * base, with no separator added.
         */
        val listServerFirebase = arrayListOf<String>(
                decryptMsg("AB57FDDD0EB8D7840223256D04DD9297F187965550A48673D070B64777635A3CA6752ECA81B504DFC8A31094D2CBA76AF6A61C054F8979EFF069847483B72D5F5F8EA604D43D05109F6E65E4960A4C74"),
                decryptMsg("AB57FDDD0EB8D7840223256D04DD9297F187965550A48673D070B64777635A3CA6752ECA81B504DFC8A31094D2CBA76A817CC277B663E9E3CA3569E09782AC2A3849E4530EBD5F2C1817C77E054E2F94"),
                decryptMsg("AB57FDDD0EB8D7840223256D04DD9297F187965550A48673D070B64777635A3CA6752ECA81B504DFC8A31094D2CBA76A60B17B3D09ECEDA5EE39D20646D2CEA2ACB5E1C46B69B07D568D5F70CC0AA6B1"),
                decryptMsg("AB57FDDD0EB8D7840223256D04DD9297F187965550A48673D070B64777635A3CA6752ECA81B504DFC8A31094D2CBA76A438363D8FCE25EF6E535A4187670FFDECAAB951AE8E00DDEEFE93DBE2A83E332"),
                decryptMsg("AB57FDDD0EB8D7840223256D04DD9297F187965550A48673D070B64777635A3CA6752ECA81B504DFC8A31094D2CBA76A6088B259A18ECFE0BC5BF3EB868C28C9B677A603FE11356581687AD8462008B4"))

        private var instance: ApiService? = null

        /**
         * Creates the instance lazily on the first call and returns that same one afterwards.
         */
        fun shared(): ApiService {
            if (instance == null)
                instance = ApiService()
            return instance!!
        }
    }

    fun loadCountries(listener: (ArrayList<Country>?) -> Unit): Request {
        if (HomeActivity.isUsingFirebase) {
            return loadCountriesFromFirebase(listener)
        }

        // Captured before the request so failover removes exactly the base that was asked, even if
        // HomeActivity.serverUrl changes while the request is in flight.
        val startRequestServer = HomeActivity.serverUrl

        // Reads country04.json under the base with a 20 s timeout and no-cache headers.
        return ("${HomeActivity.serverUrl}/country04.json").httpGet()
                .header("pragma" to "no-cache", "cache-control" to "no-cache")
                .timeout(20000)
                .responseString { request, response, result ->
                    val (data, error) = result
                    // A parse failure falls out of the catch into the failure steps below with
                    // error still null, so it is logged a second time with the message "Non" and
                    // also triggers failover.
                    if (error == null) {
                        Log.d(TAG, "loadCountries: " + data)
                        try {
                            val json = Gson().fromJson<ArrayList<Country>>(data, object : TypeToken<ArrayList<Country>>() {}.type)
                            listener(json)
                            logEvent("ServerSuccess", "country.json", encryptMsg(startRequestServer))
                            return@responseString
                        } catch (e: Exception) {
                            logEvent("ServerError", "Error Parse " + data, encryptMsg(startRequestServer))
                        }
                    }
                    logEvent("ServerError", error?.exception?.message ?: "Non", encryptMsg(startRequestServer))

                    // Failover: drop the failed base and retry with the head of what remains.
                    // Example: listServer [A, B, C] with A failing becomes [B, C], serverUrl
                    // becomes B and the load repeats; once C also fails the list is empty and the
                    // listener receives null. Since each retried base is taken from the list,
                    // every later failure removes one entry, which bounds the recursion.
                    HomeActivity.listServer = ArrayList(HomeActivity.listServer.filter { it != startRequestServer })

                    if (HomeActivity.listServer.isNotEmpty()) {
                        HomeActivity.serverUrl = HomeActivity.listServer.get(0)
                        loadCountries(listener)
                    } else {
                        listener(null)
                    }
                }
    }

    private fun loadCountriesFromFirebase(listener: (ArrayList<Country>?) -> Unit): Request {
        val startRequestServer = HomeActivity.serverFirebase

        // The time query parameter makes each URL distinct on top of the no-cache headers.
        return ("${HomeActivity.serverFirebase}country.json?alt=media&time=${System.currentTimeMillis()}").httpGet()
                .header("pragma" to "no-cache", "cache-control" to "no-cache")
                .timeout(20000)
                .responseString { request, response, result ->
                    val (data, error) = result
                    if (error == null) {
                        Log.d(TAG, "loadCountriesFromFirebase: " + data)
                        try {
                            val json = Gson().fromJson<ArrayList<Country>>(data, object : TypeToken<ArrayList<Country>>() {}.type)
                            listener(json)
                            logEvent("ServerSuccess", "country.json", "Firebase " + encryptMsg(startRequestServer))
                            return@responseString
                        } catch (e: Exception) {
                            logEvent("ServerError", "Error Parse " + data, "Firebase " + encryptMsg(startRequestServer))
                        }
                    }

                    // Any Firebase failure, network or parse, leaves isUsingFirebase false and
                    // repeats the same load on the mirror path, so the listener is called once, by
                    // whichever path ends the chain.
                    HomeActivity.isUsingFirebase = false
                    logEvent("ServerError", error?.exception?.message ?: "Non", "Firebase " + encryptMsg(startRequestServer))

                    loadCountries(listener)
                }
    }

    /**
     * Same flow as loadCountries for one country's server file; the code is upper-cased, so "de"
     * and "DE" both request JSON_04/DE.json.
     */
    fun loadVPNOfCountry(countryCode: String, listener: (ArrayList<VPNObject>?) -> Unit): Request {
        if (HomeActivity.isUsingFirebase) {
            return loadVPNOfCountryFromFirebase(countryCode, listener)
        }

        val startRequestServer = HomeActivity.serverUrl
        val countryCodeSetup = countryCode.toUpperCase()

        return ("${HomeActivity.serverUrl}/JSON_04/$countryCodeSetup.json").httpGet()
                .header("pragma" to "no-cache", "cache-control" to "no-cache")
                .timeout(20000)
                .responseString { request, response, result ->
                    val (data, error) = result
                    if (error == null) {
                        Log.d(TAG, "loadVPNOfCountry: " + data)
                        try {
                            val json = Gson().fromJson<ArrayList<VPNObject>>(data, object : TypeToken<ArrayList<VPNObject>>() {}.type)
                            listener(json)
                            logEvent("ServerSuccess", "$countryCodeSetup.json", encryptMsg(HomeActivity.serverUrl))
                            return@responseString
                        } catch (e: Exception) {
                            logEvent("ServerError", "Error Parse " + data, encryptMsg(startRequestServer))
                        }
                    }

                    logEvent("ServerError", error?.exception?.message ?: "Non", encryptMsg(startRequestServer))

                    // Same failover as in loadCountries, keyed on the base captured before the
                    // request.
                    HomeActivity.listServer = ArrayList(HomeActivity.listServer.filter { it != startRequestServer })

                    if (HomeActivity.listServer.isNotEmpty()) {
                        HomeActivity.serverUrl = HomeActivity.listServer.get(0)
                        loadVPNOfCountry(countryCode, listener)
                    } else {
                        listener(null)
                    }
                }
    }

    private fun loadVPNOfCountryFromFirebase(countryCode: String, listener: (ArrayList<VPNObject>?) -> Unit): Request {
        val countryCodeSetup = countryCode.toUpperCase()

        // Loads the country's file under VPN from the Firebase base, with the path separator sent
        // URL-encoded as %2F.
        return ("${HomeActivity.serverFirebase}VPN%2F${countryCodeSetup}.json?alt=media&time=${System.currentTimeMillis()}").httpGet()
                .header("pragma" to "no-cache", "cache-control" to "no-cache")
                .timeout(20000)
                .responseString { request, response, result ->
                    val (data, error) = result
                    if (error == null) {
                        try {
                            val json = Gson().fromJson<ArrayList<VPNObject>>(data, object : TypeToken<ArrayList<VPNObject>>() {}.type)
                            listener(json)
                            logEvent("ServerSuccess", "$countryCodeSetup.json", "Firebase " + encryptMsg(HomeActivity.serverFirebase))
                            return@responseString
                        } catch (e: Exception) {
                            logEvent("ServerError", "Error Parse " + data, "Firebase " + encryptMsg(HomeActivity.serverFirebase))
                        }
                    }

                    // Falls back to the mirror path exactly as loadCountriesFromFirebase does.
                    HomeActivity.isUsingFirebase = false
                    logEvent("ServerError", error?.exception?.message ?: "Non", "Firebase " + encryptMsg(HomeActivity.serverFirebase))

                    loadVPNOfCountry(countryCode, listener)
                }
    }

    /**
     * Sends one Analytics event named by type ("ServerSuccess" or "ServerError") with "data" and
     * "Server" string parameters; callers pass the base through encryptMsg and prefix "Firebase "
     * for storage requests.
     */
    private fun logEvent(type: String, data: String, server: String) {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(ICSOpenVPNApplication.instance)
        val bundle = Bundle()
        bundle.putString("data", data)
        bundle.putString("Server", server)
        firebaseAnalytics.logEvent(type, bundle)
    }

    /**
     * Refreshes HomeActivity.listServer. A successful reply is stored raw under the cache key,
     * while a network error resets the list to the single built-in base. Either way, the cached
     * value, possibly left from an earlier run, is then parsed if present.
     */
    fun getListServer() {
        val pasteId = decryptMsg("1F5CF86B1687AD2FFC0A3576F7CDE905")
        (rawApi + pasteId).httpGet()
                .header("pragma" to "no-cache", "cache-control" to "no-cache")
                .timeout(10000)
                .responseString { request, response, result ->
                    val (data, error) = result
                    if (error == null) {
                        Log.d(TAG, "getListServer: " + data)
                        if (data != null) {
                            PreferencesHelper.shared.putValue("C11878E0E05E088E8", data)
                        }
                    } else {
                        HomeActivity.listServer.clear()
                        HomeActivity.listServer.add(decryptMsg("EFA5C9B1B19E63F3CCB49C9303902AEC0537416C400D447AD33A1EE91F9A2CD1"))
                    }

                    val listServer = PreferencesHelper.shared.getStringValue("C11878E0E05E088E8", "")
                    // Nothing cached: the list keeps whatever it holds now.
                    if (listServer.isNullOrEmpty()) {
                        return@responseString
                    }

                    try {
                        // The cache holds a JSON array of strings, each decrypted before use.
                        // Because every new entry is inserted at index 1, later entries end up
                        // ahead of earlier ones, all behind the current serverUrl, and duplicates
                        // are skipped. Example: current A and shuffled decrypted [B, C, A] give
                        // [A, B], then [A, C, B].
                        val list = Gson().fromJson<ArrayList<String>>(listServer, object : TypeToken<ArrayList<String>>() {}.type)
                        list.shuffle()
                        HomeActivity.listServer.clear()
                        HomeActivity.listServer.add(HomeActivity.serverUrl)

                        // The current server stays first; new entries go right after it
                        for (i in list) {
                            val decrypted = decryptMsg(i)
                            if (!HomeActivity.listServer.contains(decrypted)) {
                                HomeActivity.listServer.add(1, decrypted)
                            }
                        }
                    } catch (e: Exception) {
                        // A JSON parse error leaves the list untouched, since clearing happens
                        // only after parsing succeeds; an error inside the loop leaves it partly
                        // rebuilt.
                        e.printStackTrace()
                    }
                }
    }

    /**
     * Returns the cached bases decrypted, or the built-in companion list itself when the cache is
     * missing, empty, unparseable or an empty array; errors are swallowed.
     */
    fun getListServerSaved(): ArrayList<String> {
        val listServer = PreferencesHelper.shared.getStringValue("C11878E0E05E088E8", "")
        if (!listServer.isNullOrEmpty()) {
            Log.d("getListServerSaved", "getListServerSaved: " + listServer)
            try {
                val list = Gson().fromJson<ArrayList<String>>(listServer, object : TypeToken<ArrayList<String>>() {}.type)
                if (list.isNotEmpty()) {
                    return ArrayList(list.map { decryptMsg(it) })
                }
            } catch (e: Exception) {

            }
        }
        return ApiService.listServer
    }

    /**
     * Same refresh for HomeActivity.listServerFirebase under its own cache key with a 20 s
     * timeout. The listener runs only when that list ends non-empty, and not at all when nothing
     * is cached.
     */
    fun getListServerFirebase(listener: () -> Unit) {
        val pasteId = decryptMsg("C281EF84470748AFE00AF69A4152CEA4")
        (rawApi + pasteId).httpGet()
                .header("pragma" to "no-cache", "cache-control" to "no-cache")
                .timeout(20000)
                .responseString { request, response, result ->
                    val (data, error) = result
                    if (error == null && data != null) {
                        PreferencesHelper.shared.putValue("C11878E0E05E088", data)
                    }

                    val listServer = PreferencesHelper.shared.getStringValue("C11878E0E05E088", "")
                    if (listServer.isNullOrEmpty()) {
                        return@responseString
                    }

                    try {
                        val list = Gson().fromJson<ArrayList<String>>(listServer, object : TypeToken<ArrayList<String>>() {}.type)
                        list.shuffle()
                        HomeActivity.listServerFirebase.clear()
                        HomeActivity.listServerFirebase.add(HomeActivity.serverFirebase)

                        // The current server stays first; new entries go right after it
                        for (i in list) {
                            val decrypted = decryptMsg(i)
                            if (!HomeActivity.listServerFirebase.contains(decrypted)) {
                                HomeActivity.listServerFirebase.add(1, decrypted)
                            }
                        }
                    } catch (e: IllegalStateException) {
                        PreferencesHelper.shared.putValue("C11878E0E05E088", "")
                    } catch (e: JsonSyntaxException) {
                        PreferencesHelper.shared.putValue("C11878E0E05E088", "")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // This shuffle moves every entry, the current base included, so serverFirebase
                    // becomes whichever entry lands first, not necessarily the one it held before.
                    if (HomeActivity.listServerFirebase.isNotEmpty()) {
                        HomeActivity.listServerFirebase.shuffle()
                        HomeActivity.serverFirebase = HomeActivity.listServerFirebase[0]
                        listener()
                    }
                }
    }

    /**
     * Firebase counterpart of getListServerSaved, reading the other cache key and falling back to
     * the five built-in bases.
     */
    fun getListServerFirebaseSaved(): ArrayList<String> {
        val listServer = PreferencesHelper.shared.getStringValue("C11878E0E05E088", "")
        if (!listServer.isNullOrEmpty()) {
            try {
                val list = Gson().fromJson<ArrayList<String>>(listServer, object : TypeToken<ArrayList<String>>() {}.type)
                if (list.isNotEmpty()) {
                    return ArrayList(list.map { decryptMsg(it) })
                }
            } catch (e: Exception) {

            }
        }
        return ApiService.listServerFirebase
    }

    /**
     * Reads the bundled backup.json asset synchronously and calls the listener before returning.
     * An I/O failure while opening or reading the asset propagates to the caller, as declared,
     * while a Gson failure gives the listener null.
     */
    @Throws(IOException::class)
    fun getBackupVPN(listener: (ArrayList<VPNObject>?) -> Unit) {
        val json = ICSOpenVPNApplication.instance.applicationContext.assets.open("backup.json").bufferedReader().use {
            it.readText()
        }
        try {
            listener(Gson().fromJson<ArrayList<VPNObject>>(json, object : TypeToken<ArrayList<VPNObject>>() {}.type))
        } catch (e: Exception) {
            listener(null)
        }
    }
}

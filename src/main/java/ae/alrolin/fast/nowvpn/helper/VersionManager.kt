/*
 * Checks for a newer app release through Firebase Remote Config. A shared instance configures
 * Remote Config once, and fetchStoreVersion fetches and activates the values, then stores the
 * remote version string in preferences. When versionCompare finds that string newer than a
 * built-in version string, the user is asked whether to open the store page through gotoStore.
 */
package ae.alrolin.fast.nowvpn.helper

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import kotlin.math.sign

import vn.vietsens.elife.erpstore.manager.local.PreferencesHelper

/**
 * Helper to check app update
 */
class VersionManager {

    companion object {
        /**
         * Remote Config key read for the version; the same string is also the preferences key the
         * value is stored under.
         */
        val STORE_VERSION = "and_version"
        val STORE_VERSION_DEBUG = "and_version_debug"
        /**
         * Single instance created on first companion access; building it calls
         * FirebaseRemoteConfig.getInstance(), so Firebase must be set up by then.
         */
        val shared = VersionManager()
    }

    internal var remoteConfig: FirebaseRemoteConfig
    /**
     * Minimum fetch interval in seconds passed to fetch; a cached result younger than this is
     * reused instead of asking the server.
     */
    private val cacheExpiration = 5L

    init {
        remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .build()
        // Default settings are applied asynchronously, and nothing here waits for them before a
        // fetch.
        remoteConfig.setConfigSettingsAsync(configSettings)
    }

    /**
     * Check app version
     */
    fun fetchStoreVersion(onActivity: AppCompatActivity) {
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(onActivity, object : OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {

                        if (task.isSuccessful) {
                            // The values are read once the fetched ones are active.
                            remoteConfig.activate().addOnCompleteListener(onActivity) {
                                // This runs after activation completes, whether or not activation
                                // succeeded, and reads the currently active value.
                                var versionStore = remoteConfig.getString(VersionManager.STORE_VERSION)
                                PreferencesHelper.shared.putValue(VersionManager.STORE_VERSION, versionStore)
                                // Only a strictly greater remote version shows the dialog; an
                                // equal or older one is only stored.
                                if (versionCompare(versionStore, "1.0.4") > 0) {
                                    showConfirm(onActivity, "New version of application $versionStore is available . Do you want to update now?", leftButtonTitle = "Update", handlerLeft = { _ ->
                                        gotoStore(onActivity)
                                    }, rightButtonTitle = "Cancel", handlerRight = { it.dismiss() })

                                }
                            }

                        }

                    }
                })
    }

    internal fun gotoStore(onActivity: AppCompatActivity) {
        val appPackageName = onActivity.packageName
        try {
            // The market scheme opens the store app; if no activity handles it, the web page for
            // the same package is opened instead.
            onActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: ActivityNotFoundException) {
            onActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    /**
     * Returns -1, 0 or 1. Both strings are split on dots, with trailing empty pieces dropped so
     * "1.0." matches "1.0". Equal leading parts are skipped and the first differing part is
     * compared as integers, e.g. "1.0.10" vs "1.0.4" stops at index 2 and gives 1. If one list
     * runs out first, the longer one wins, so "1.0.0" vs "1.0" gives 1. Parts differ as strings
     * first, so "1.01" vs "1.1" gives 0, and a differing non-numeric part throws
     * NumberFormatException.
     */
    internal fun versionCompare(str1: String, str2: String): Int {
        val vals1 = str1.split(Regex("\\.")).dropLastWhile{ it.isEmpty() }.toTypedArray()
        val vals2 = str2.split(Regex("\\.")).dropLastWhile{ it.isEmpty() }.toTypedArray()
        var i = 0
        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.size && i < vals2.size && vals1[i] == vals2[i]) {
            i++
        }
        // compare first non-equal ordinal number
        return if (i < vals1.size && i < vals2.size) {
            vals1[i].toInt().compareTo(vals2[i].toInt()).sign
        } else {
            (vals1.size - vals2.size).sign
        }
    }


}

/*
 * Holds ad settings read through Gson, where three ids map to JSON keys ending in 2 rather than to
 * their property names.
 */
package ae.alrolin.fast.nowvpn.model

import com.google.gson.annotations.SerializedName

data class AdsConfig(
    @SerializedName("adsId2")
    var adsId: String,
    @SerializedName("bannerId2")
    var bannerId: String,
    @SerializedName("fullId2")
    var fullId: String,
    var fanBannerId: String,
    var fanFullId: String,
    var adsType: String,
    var isTestFacebook: Boolean = false,
    var isShowSplashAds: Boolean = false,
    var isUsingVPNBook: Boolean = true
) {
    fun isLoadFAN(): Boolean {
        // Exact, case-sensitive match, so only "fan" selects FAN.
        return adsType == "fan"
    }
}

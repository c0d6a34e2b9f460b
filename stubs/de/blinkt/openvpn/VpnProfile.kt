// Stand-in for the OpenVPN library's VpnProfile: one server profile as parsed from a config,
// plain fields only so Gson can store it.
package de.blinkt.openvpn

import android.content.Context
import java.util.UUID

class VpnProfile {
    var uuid: String = UUID.randomUUID().toString()

    var mName: String? = null
    var mHostName: String? = null
    var mIPv4Address: String? = null
    var mCountryName: String? = null
    var mCountryCode: String? = null
    var mUsername: String? = null
    var mPassword: String? = null

    var mServerName: String? = null
    var mServerPort: Int = DEFAULT_PORT
    var mUseUdp: Boolean = true
    var mUseAuthUserPass: Boolean = false
    var mLastUsed: Long = 0

    var mCaFilename: String? = null
    var mClientCertFilename: String? = null
    var mClientKeyFilename: String? = null
    var mTLSAuthFilename: String? = null
    var mPKCS12Filename: String? = null
    var mCrlFilename: String? = null

    /**
     * Makes only three checks, all returning config_error_found; the OpenVPN library's
     * checkProfile returns a specific message for each problem.
     */
    fun checkProfile(context: Context): Int {
        if (mServerName.isNullOrBlank()) return R.string.config_error_found
        if (mServerPort !in 1..65535) return R.string.config_error_found
        if (mClientCertFilename != null && mClientKeyFilename == null && mPKCS12Filename == null) {
            return R.string.config_error_found
        }
        return R.string.no_error_found
    }

    fun needUserPWInput(transientCertOrPkcs12PW: String?, transientAuthPW: String?): Int {
        if (!mUseAuthUserPass) return 0
        if (mUsername.isNullOrEmpty()) return R.string.state_user_vpn_password
        if (mPassword.isNullOrEmpty() && transientAuthPW.isNullOrEmpty()) return R.string.state_user_vpn_password
        return 0
    }

    override fun toString(): String = mName ?: mServerName ?: uuid

    companion object {
        const val DEFAULT_PORT = 1194
        const val INLINE_TAG = "[[INLINE]]"
        const val DISPLAYNAME_TAG = "[[NAME]]"

        fun isEmbedded(data: String?): Boolean {
            if (data == null) return false
            return data.startsWith(INLINE_TAG) || data.startsWith(DISPLAYNAME_TAG)
        }
    }
}

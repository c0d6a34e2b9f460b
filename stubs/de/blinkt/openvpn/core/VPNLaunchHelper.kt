// Stand-in for the OpenVPN library's VPNLaunchHelper: starts OpenVPNService for a saved profile.
package de.blinkt.openvpn.core

import android.content.Context
import android.content.Intent
import de.blinkt.openvpn.VpnProfile

object VPNLaunchHelper {
    fun startOpenVpn(profile: VpnProfile?, context: Context) {
        if (profile == null) {
            VpnStatus.logException(IllegalArgumentException("No profile to start"))
            return
        }
        val intent = Intent(context, OpenVPNService::class.java)
        intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.uuid)
        // Plain startService here; the library uses startForegroundService on Android 8+.
        context.startService(intent)
    }
}

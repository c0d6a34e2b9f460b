/*
 * Routes a tap on the connect button by the status text and the VPN state. A connect or search in
 * progress is cancelled, and an active VPN opens the disconnect screen. Otherwise a random
 * connection starts, first behind an interstitial when one is loaded.
 */
package ae.alrolin.fast.nowvpn

import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import de.blinkt.openvpn.R
import de.blinkt.openvpn.activities.DisconnectVPN
import de.blinkt.openvpn.core.VpnStatus

class ConnectClickListener(private val activity: HomeActivity): View.OnClickListener {
    override fun onClick(v: View) {
        val tvStatus = activity.findViewById<AppCompatTextView>(R.id.tvStatus)

        // The first letter is left out, so both "Connecting" and "Stop connecting" match.
        if (tvStatus.text.toString().contains("onnecting")) {
            activity.disconnectVpn()
            activity.resetStartView()
        } else if (tvStatus.text.toString().contains("inding")) {
            activity.cancelListenerListCountry()
            activity.cancelListenerVpn()
            activity.resetStartView()
        } else if (VpnStatus.isVPNActive()) {
            activity.startActivityForResult(
                Intent(activity, DisconnectVPN::class.java),
                HomeActivity.DISCONNECT_CODE
            )
        } else if (activity.isInterstitialLoaded(!activity.isShowFullAds)) {
            // The connect runs 500 ms after the ad closes, and isShowFullAds is only set at that
            // point.
            activity.setAdsListener {
                if (it == BaseActivity.AdsStatus.CLOSED) {
                    activity.findViewById<CardView>(R.id.btnConnect)
                        .postDelayed({ activity.connectRandom() }, 500)
                    activity.isShowFullAds = true
                }
            }
            activity.showInterstitialAd()
        } else {
            activity.connectRandom()
        }
    }
}

/*
 * Receives the VPNBook server list, stores a shuffled copy on the activity and opens its first
 * server once it imports into a profile. An empty list shows a notice and disconnects.
 */
package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.helper.showNotice
import ae.alrolin.fast.nowvpn.model.VPNObject
import androidx.appcompat.widget.AppCompatTextView
import de.blinkt.openvpn.R
import java.util.Collections

class VpnBookCallback(private val activity: HomeActivity): (List<VPNObject>?) -> Unit {
    override fun invoke(list: List<VPNObject>?) {
        // A null list leaves listCurrentVpn null, so the status texts below are still set but
        // nothing connects.
        activity.listCurrentVpn = list?.toMutableList()?.apply{ Collections.shuffle(this)}

        if (list != null && list.isEmpty()) {
            showNotice(
                activity,
                "Sorry, we can't find any vpn of VPNBook now."
            )
            activity.disconnectVpn()
            return
        }

        activity.findViewById<AppCompatTextView>(R.id.tvIP).text = "Connecting to VPN Server"
        activity.findViewById<AppCompatTextView>(R.id.tvStatus).text = "Stop connecting"

        // If the import yields null, no connection starts and isWaitingNextVpn keeps its value.
        activity.listCurrentVpn?.get(0)?.importToVpnProfile {
            if (it != null) {
                activity.openVPN(it)
                activity.isWaitingNextVpn = false
            }
        }
    }
}

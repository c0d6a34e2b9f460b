/*
 * Logs a Firebase Analytics event whose parameters are the given string pairs; a repeated key
 * keeps its last value.
 */
package ae.alrolin.fast.nowvpn.helper

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import de.blinkt.openvpn.core.ICSOpenVPNApplication
import kotlin.Pair

fun logAnalytics(event: String, data: List<Pair<String, String>>) {
    val bundle = Bundle()
    data.forEach { pair -> bundle.putString(pair.first, pair.second) }
    FirebaseAnalytics.getInstance(ICSOpenVPNApplication.instance).logEvent(event, bundle)
}

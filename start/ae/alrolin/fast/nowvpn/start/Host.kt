// The host's part of a run under Robolectric, which stands for the device: the local servers of
// stubs/ up, the app's saved server lists and the HTTP proxy setting pointed at them, the app
// launched through its launcher intent, started services delivered, the VPN service bound and the
// main looper run. Robolectric keeps statics between tests; reset() gives each run a fresh process.
package ae.alrolin.fast.nowvpn.start

import ae.alrolin.fast.nowvpn.HomeActivity
import ae.alrolin.fast.nowvpn.database.VPNDB
import android.app.Activity
import android.content.ComponentName
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.google.gson.Gson
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.VpnStatus
import localserver.ListServer
import localserver.VpnEndpoint
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import vn.vietsens.elife.erpstore.manager.local.PreferencesHelper
import java.io.File
import java.time.Duration

object Host {
    /**
     * Tests name this port in their profiles' remote lines to reach the endpoint.
     */
    const val LIVE_PORT = 11194
    /**
     * Relative to the working directory of the run.
     */
    val data = File("start/data")
    var listServer: ListServer? = null
    private var endpoint: VpnEndpoint? = null
    private var home: ActivityController<HomeActivity>? = null
    private var tunnel: IOpenVPNServiceInternal? = null

    fun startServers(dataDir: File = data) {
        listServer = ListServer(dataDir, mapOf("127.0.0.1" to "Localhost"))
        endpoint = VpnEndpoint(LIVE_PORT)
        // Plain HTTP requests that follow the JVM's default proxy settings reach the list server,
        // whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", listServer!!.port.toString())
        System.setProperty("firebase.remoteconfig.source", File(dataDir, "remote-config.properties").path)
    }

    /** Ends a run: the launched screen destroyed, the tunnel stopped, the servers down. */
    fun stop() {
        home?.pause()?.stop()?.destroy()
        home = null
        tunnel?.stopVPN(false)
        listServer?.stop()
        endpoint?.stop()
        // VpnStatus is static and outlives the test, so the level goes back to not connected.
        VpnStatus.mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED
    }

    /** The saved lists that ApiService.getListServerFirebaseSaved / getListServerSaved read. */
    fun pointAppAt(firebase: List<String>, servers: List<String>) {
        // Both lists are stored as JSON arrays under the preference keys the app reads.
        PreferencesHelper.shared.putValue("C11878E0E05E088", Gson().toJson(firebase))
        PreferencesHelper.shared.putValue("C11878E0E05E088E8", Gson().toJson(servers))
    }

    fun reset() {
        // Clears the private static instance so that VPNDB.instance opens a new database; renaming
        // that field makes this fail at run time.
        VPNDB::class.java.getDeclaredField("vpnDB").apply { isAccessible = true }.set(null, null)
        HomeActivity.isUsingFirebase = true
        BillingClient.purchasedForTest.clear()
        VpnStatus.mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED
    }

    /** A fresh run: the local servers up, the app pointed at them, HomeActivity launched. */
    fun start(): HomeActivity {
        reset()
        startServers()
        val base = listServer!!.baseUrl
        pointAppAt(listOf("$base/"), listOf(base))
        return launch()
    }

    fun launch(): HomeActivity {
        val app = RuntimeEnvironment.getApplication()
        ShadowVpnService.setPrepareResult(null) // the user has granted the VPN permission
        // One service instance is made. Its binder answers every bindService call for
        // OpenVPNService and is kept so that stop() can end the tunnel.
        val binder = Robolectric.buildService(OpenVPNService::class.java).create().get().onBind(null)
        tunnel = binder as IOpenVPNServiceInternal
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, OpenVPNService::class.java), binder)
        // Launched with the app's launcher intent; the !! fails when the package has no launcher
        // activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        return home!!.get()
    }

    /** Runs the main looper and delivers started services until the condition holds. */
    fun settle(timeoutMs: Long = 10000, until: () -> Boolean): Boolean {
        val app = RuntimeEnvironment.getApplication()
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            generateSequence { shadowOf(app).nextStartedService }.forEach {
                Robolectric.buildService(OpenVPNService::class.java, it).create().startCommand(0, 1)
            }
            if (until() || System.currentTimeMillis() > end) return until()
            Thread.sleep(50)
        }
    }

    /**
     * Four labelled lines: status, location, IP line, and the title of a dialog that is showing.
     */
    fun screen(activity: Activity): String {
        fun text(id: Int) = activity.findViewById<android.widget.TextView>(id).text
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        return listOf(
            "Status:    ${text(de.blinkt.openvpn.R.id.tvStatus)}",
            "Location:  ${text(de.blinkt.openvpn.R.id.tvLocation)}",
            "IP line:   ${text(de.blinkt.openvpn.R.id.tvIP)}",
            "Dialog:    ${dialog?.takeIf { it.isShowing }?.let { shadowOf(it).title } ?: "none"}"
        ).joinToString("\n")
    }
}

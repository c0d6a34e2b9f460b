// Stand-in for the OpenVPN library's OpenVPNService. There is no VPN device here, so the "tunnel"
// is a worker thread that opens a plain TCP connection to the profile's server and reports the
// OpenVPN-like states through VpnStatus on the main looper.
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import de.blinkt.openvpn.R
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Extends plain Service rather than VpnService, as the library's service does, so starting it
 * needs no VpnService.prepare consent.
 */
class OpenVPNService : Service() {
    private val binder = object : IOpenVPNServiceInternal.Stub() {
        // replaceConnection is ignored here, while the library passes it on when it stops its
        // management connection.
        override fun stopVPN(replaceConnection: Boolean): Boolean = stopTunnel()
    }

    /**
     * Hands out the binder for any intent, whereas the library returns it only for START_SERVICE
     * and otherwise defers to VpnService.
     */
    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // As in the library: the START_SERVICE intent is the one used to bind, not a start.
        if (intent?.action == START_SERVICE) return START_NOT_STICKY
        val uuid = intent?.getStringExtra(EXTRA_PROFILE_UUID)
        val profile = ProfileManager.getInstance(this).get(this, uuid)
        val host = profile?.mServerName
        if (profile == null || host == null) {
            VpnStatus.logError(R.string.config_error_found)
            stopTunnel()
            return START_NOT_STICKY
        }
        startTunnel(host, profile.mServerPort)
        return START_NOT_STICKY
    }

    private class Tunnel(val gen: Int, val host: String, val port: Int) : Thread("OpenVPNTunnel") {
        @Volatile
        var stopped = false

        @Volatile
        private var socket: Socket? = null

        override fun run() {
            report(gen, "VPN_GENERATE_CONFIG", "", ConnectionStatus.LEVEL_START)
            for (attempt in 1..MAX_ATTEMPTS) {
                if (stopped) return
                val s = Socket()
                socket = s
                try {
                    if (stopped) throw IOException("stopped")
                    s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                    if (stopped) throw IOException("stopped")
                    val ip = s.inetAddress.hostAddress
                    post(gen) {
                        VpnStatus.setYourIP(ip)
                        VpnStatus.updateStateString("CONNECTED", "SUCCESS", 0, ConnectionStatus.LEVEL_CONNECTED)
                    }
                    return
                } catch (e: IOException) {
                    closeQuietly(s)
                    if (stopped) return
                }
                if (attempt == 1) {
                    report(gen, "WAIT", "1", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)
                } else {
                    report(gen, "RECONNECTING", attempt.toString(), ConnectionStatus.LEVEL_CONNECT_RETRY)
                }
                if (attempt < MAX_ATTEMPTS) {
                    try {
                        Thread.sleep(RETRY_DELAY_MS)
                    } catch (e: InterruptedException) {
                        return
                    }
                }
            }
            synchronized(lock) {
                if (current === this) current = null
            }
            report(gen, "NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED)
        }

        fun shutdown() {
            stopped = true
            socket?.let { closeQuietly(it) }
            interrupt()
        }
    }

    companion object {
        const val START_SERVICE = "de.blinkt.openvpn.START_SERVICE"
        const val EXTRA_PROFILE_UUID = "de.blinkt.openvpn.PROFILE_UUID"

        private const val CONNECT_TIMEOUT_MS = 1500
        private const val RETRY_DELAY_MS = 300L
        private const val MAX_ATTEMPTS = 5

        private val lock = Any()
        private var generation = 0
        private var current: Tunnel? = null

        private fun startTunnel(host: String, port: Int) {
            synchronized(lock) {
                current?.shutdown()
                generation++
                current = Tunnel(generation, host, port).also { it.start() }
            }
        }

        private fun stopTunnel(): Boolean {
            val (stopped, gen) = synchronized(lock) {
                val running = current
                current = null
                generation++
                running to generation
            }
            stopped?.shutdown()
            val finish = Runnable {
                VpnStatus.setYourIP(null)
                if (stopped != null || VpnStatus.isVPNActive()) {
                    VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED)
                }
            }
            if (Looper.myLooper() == Looper.getMainLooper()) finish.run() else post(gen) { finish.run() }
            return true
        }

        private fun report(gen: Int, state: String, msg: String, level: ConnectionStatus) {
            post(gen) { VpnStatus.updateStateString(state, msg, 0, level) }
        }

        private fun post(gen: Int, action: () -> Unit) {
            Handler(Looper.getMainLooper()).post {
                val live = synchronized(lock) { gen == generation }
                if (live) action()
            }
        }

        private fun closeQuietly(socket: Socket) {
            try {
                socket.close()
            } catch (e: IOException) {
            }
        }
    }
}

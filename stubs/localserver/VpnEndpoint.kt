// Stand-in for a VPN server: a TCP listener on loopback that the tunnel stand-in reaches. It
// accepts connections and holds them until the client closes or the endpoint stops.
package localserver

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class VpnEndpoint(port: Int) {
    private val socket = ServerSocket()
    private val clients = CopyOnWriteArrayList<Socket>()

    init {
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
        thread(isDaemon = true, name = "vpn-endpoint") {
            while (!socket.isClosed) {
                try {
                    clients.add(socket.accept())
                } catch (e: Exception) {
                    break
                }
            }
        }
    }

    fun stop() {
        socket.close()
        clients.forEach { it.close() }
    }
}

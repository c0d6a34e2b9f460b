// Stand-in for the app's list servers and its IP lookup, on this machine: serves the files of a
// data folder by their request path (Firebase-storage style "<base>country.json?alt=media" and
// "<base>VPN%2FJP.json?alt=media", server style "<base>/country04.json" and
// "<base>/JSON_04/JP.json"), 404 for what is not there. Reached through the JVM's HTTP proxy
// setting, it also answers the IP lookup "/json" with the caller's address as "query" and, when
// it knows one, "country".
package localserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

class ListServer(private val dataDir: File, private val countries: Map<String, String> = emptyMap()) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    val port: Int
        get() = server.address.port

    init {
        server.createContext("/") { exchange -> serveFile(exchange) }
        server.createContext("/json") { exchange -> lookUpIp(exchange) }
        server.start()
    }

    private fun serveFile(exchange: HttpExchange) {
        val file = File(dataDir, exchange.requestURI.path)
        val inside = file.canonicalPath.startsWith(dataDir.canonicalPath + File.separator)
        if (inside && file.isFile) reply(exchange, 200, file.readText()) else reply(exchange, 404, "Not found")
    }

    private fun lookUpIp(exchange: HttpExchange) {
        val address = exchange.remoteAddress.address.hostAddress
        val json = JSONObject().put("status", "success").put("query", address)
        countries[address]?.let { json.put("country", it) }
        reply(exchange, 200, json.toString())
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun stop() = server.stop(0)
}

// Stand-in for the OpenVPN library's ConfigParser: reads the few OpenVPN config directives the
// app relies on (remote, proto, port, auth-user-pass and the certificate/key files or blocks).
package de.blinkt.openvpn.core

import de.blinkt.openvpn.VpnProfile
import java.io.BufferedReader
import java.io.IOException
import java.io.StringReader

class ConfigParser {
    class ConfigParseError(message: String) : Exception(message)

    private var remoteHost: String? = null
    private var remotePort: Int? = null
    private var remoteProto: String? = null
    private var port: Int? = null
    private var proto: String? = null
    private var authUserPass = false
    private val files = HashMap<String, String>()

    @Throws(IOException::class, ConfigParseError::class)
    fun parseConfig(config: String) {
        val reader = BufferedReader(StringReader(config))
        while (true) {
            val line = reader.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue

            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                val tag = line.substring(1, line.length - 1).trim()
                files[tag] = VpnProfile.INLINE_TAG + readBlock(reader, tag)
                continue
            }

            val args = line.split(Regex("\\s+")).map { it.trim('"', '\'') }
            when (args[0]) {
                "remote" -> if (remoteHost == null && args.size > 1) {
                    remoteHost = args[1]
                    remotePort = args.getOrNull(2)?.let { parsePort(it) }
                    remoteProto = args.getOrNull(3)
                }
                "proto" -> proto = args.getOrNull(1)
                "port" -> port = args.getOrNull(1)?.let { parsePort(it) }
                "auth-user-pass" -> authUserPass = true
                in FILE_OPTIONS -> args.getOrNull(1)?.let { files[args[0]] = it }
            }
        }
    }

    @Throws(ConfigParseError::class)
    fun convertProfile(): VpnProfile {
        val host = remoteHost ?: throw ConfigParseError("No remote defined in the config")
        val profile = VpnProfile()
        profile.mServerName = host
        profile.mServerPort = remotePort ?: port ?: VpnProfile.DEFAULT_PORT
        profile.mUseUdp = (remoteProto ?: proto ?: "udp").startsWith("udp")
        profile.mUseAuthUserPass = authUserPass
        profile.mCaFilename = files["ca"]
        profile.mClientCertFilename = files["cert"]
        profile.mClientKeyFilename = files["key"]
        profile.mTLSAuthFilename = files["tls-auth"]
        profile.mCrlFilename = files["crl-verify"]
        profile.mPKCS12Filename = files["pkcs12"]
        return profile
    }

    private fun readBlock(reader: BufferedReader, tag: String): String {
        val end = "</$tag>"
        val block = StringBuilder()
        while (true) {
            val line = reader.readLine() ?: throw ConfigParseError("Missing $end in the config")
            if (line.trim() == end) return block.toString()
            block.append(line).append('\n')
        }
    }

    private fun parsePort(value: String): Int =
        value.toIntOrNull()?.takeIf { it in 1..65535 } ?: throw ConfigParseError("Invalid port: $value")

    companion object {
        private val FILE_OPTIONS = setOf("ca", "cert", "key", "tls-auth", "crl-verify", "pkcs12")
    }
}

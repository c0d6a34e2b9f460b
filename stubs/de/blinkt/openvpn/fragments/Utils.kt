// Stand-in for the OpenVPN library's fragments.Utils: only the FileType kinds of embeddable files.
package de.blinkt.openvpn.fragments

object Utils {
    enum class FileType {
        CA_CERTIFICATE,
        CLIENT_CERTIFICATE,
        KEYFILE,
        TLS_AUTH_FILE,
        PKCS12,
        CRL_FILE
    }
}

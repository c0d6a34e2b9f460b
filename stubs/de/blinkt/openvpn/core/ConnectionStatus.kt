// Stand-in for the OpenVPN library's ConnectionStatus: the tunnel levels the app reacts to.
package de.blinkt.openvpn.core

/**
 * Fewer levels than the library, which also has LEVEL_AUTH_FAILED.
 */
enum class ConnectionStatus {
    LEVEL_START,
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECT_RETRY,
    LEVEL_WAITING_FOR_USER_INPUT
}

// Stand-in for the OpenVPN library's VpnStatus: the shared tunnel state, its listeners and the log.
package de.blinkt.openvpn.core

import android.content.Intent
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

object VpnStatus {
    interface StateListener {
        fun updateState(state: String?, logMessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?)
        fun setConnectedVPN(uuid: String?)
    }

    private const val TAG = "OpenVPN"
    private val stateListeners = CopyOnWriteArrayList<StateListener>()

    @Volatile
    var mLastLevel: ConnectionStatus = ConnectionStatus.LEVEL_NOTCONNECTED

    @Volatile
    private var lastIP: String? = null

    fun addStateListener(listener: StateListener) {
        stateListeners.addIfAbsent(listener)
    }

    fun removeStateListener(listener: StateListener) {
        stateListeners.remove(listener)
    }

    fun updateStateString(state: String, msg: String?, resid: Int, level: ConnectionStatus, intent: Intent? = null) {
        mLastLevel = level
        Log.i(TAG, "State: $state $level ${msg ?: ""}")
        for (listener in stateListeners) {
            listener.updateState(state, msg, resid, level, intent)
        }
    }

    fun isVPNActive(): Boolean = mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED

    fun isConnected(): Boolean = mLastLevel == ConnectionStatus.LEVEL_CONNECTED

    fun getYourIP(): String? = lastIP

    fun setYourIP(ip: String?) {
        lastIP = ip
    }

    /**
     * Writes only the resource id to Logcat, whereas the library turns it into a log entry kept
     * for its log listeners.
     */
    fun logError(resId: Int) {
        Log.e(TAG, "Error (resource 0x${Integer.toHexString(resId)})")
    }

    fun logException(e: Throwable) {
        Log.e(TAG, "Exception: ${e.message}", e)
    }

    fun logException(context: String, e: Throwable) {
        Log.e(TAG, "$context: ${e.message}", e)
    }
}

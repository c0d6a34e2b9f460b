// Stand-in for the OpenVPN library's DisconnectVPN activity: asks "Disconnect VPN?" and stops the
// tunnel through the bound OpenVPNService.
package de.blinkt.openvpn.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.VpnStatus

class DisconnectVPN : Activity() {
    private var service: IOpenVPNServiceInternal? = null
    private var dialog: AlertDialog? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = IOpenVPNServiceInternal.Stub.asInterface(binder)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    override fun onResume() {
        super.onResume()
        val intent = Intent(this, OpenVPNService::class.java)
        intent.action = OpenVPNService.START_SERVICE
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
        if (dialog == null) showDisconnectDialog()
    }

    override fun onPause() {
        super.onPause()
        unbindService(connection)
    }

    override fun onDestroy() {
        dialog?.dismiss()
        super.onDestroy()
    }

    private fun showDisconnectDialog() {
        // The title is a fixed English string, while the library's dialog takes its title, message
        // and buttons from string resources.
        dialog = AlertDialog.Builder(this)
            .setTitle("Disconnect VPN?")
            .setPositiveButton(android.R.string.ok) { _, _ ->
                try {
                    service?.stopVPN(false)
                } catch (e: RemoteException) {
                    VpnStatus.logException(e)
                }
                setResult(RESULT_OK)
                finish()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> cancelAndFinish() }
            .setOnCancelListener { cancelAndFinish() }
            .show()
    }

    private fun cancelAndFinish() {
        setResult(RESULT_CANCELED)
        finish()
    }
}

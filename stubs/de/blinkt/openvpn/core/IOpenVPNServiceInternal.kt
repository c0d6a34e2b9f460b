// Stand-in for the OpenVPN library's AIDL interface IOpenVPNServiceInternal: in-process binder only.
package de.blinkt.openvpn.core

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException

interface IOpenVPNServiceInternal : IInterface {
    @Throws(RemoteException::class)
    fun stopVPN(replaceConnection: Boolean): Boolean

    abstract class Stub : Binder(), IOpenVPNServiceInternal {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "de.blinkt.openvpn.core.IOpenVPNServiceInternal"

            /**
             * A binder from another process gives null here, where generated AIDL code would wrap
             * it in a proxy.
             */
            fun asInterface(obj: IBinder?): IOpenVPNServiceInternal? {
                if (obj == null) return null
                return obj.queryLocalInterface(DESCRIPTOR) as? IOpenVPNServiceInternal
                    ?: obj as? IOpenVPNServiceInternal
            }
        }
    }
}

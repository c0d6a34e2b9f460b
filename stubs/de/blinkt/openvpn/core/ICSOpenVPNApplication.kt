// Stand-in for the OpenVPN library's ICSOpenVPNApplication: the Application that publishes itself
// as a static instance.
package de.blinkt.openvpn.core

import android.app.Application

open class ICSOpenVPNApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: ICSOpenVPNApplication
    }
}

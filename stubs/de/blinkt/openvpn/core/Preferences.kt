// Stand-in for the OpenVPN library's Preferences: the app's default SharedPreferences file.
package de.blinkt.openvpn.core

import android.content.Context
import android.content.SharedPreferences

object Preferences {
    fun getDefaultSharedPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
}

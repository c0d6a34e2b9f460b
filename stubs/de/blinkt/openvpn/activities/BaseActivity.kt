// Stand-in for the OpenVPN library's BaseActivity: a plain Activity base class.
package de.blinkt.openvpn.activities

import android.app.Activity

open class BaseActivity : Activity()

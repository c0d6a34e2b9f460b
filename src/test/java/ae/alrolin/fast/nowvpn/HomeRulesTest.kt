package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.database.VPNDB
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.CountryTimeUpdate
import ae.alrolin.fast.nowvpn.model.VPNObject
import ae.alrolin.fast.nowvpn.start.Host
import android.app.AlertDialog
import android.widget.TextView
import de.blinkt.openvpn.R
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Base64

/** Stores servers of a country as fetched ageMin minutes ago: host name to OpenVPN config. */
fun cache(code: String, ageMin: Long, vararg servers: Pair<String, String>) = VPNDB.instance.vpnDao().run {
    // Back-dates the fetch time: an ageMin of 14 stores now minus 840000 ms.
    updateTimeUpdate(CountryTimeUpdate().apply { countryShort = code; lastUpdate = System.currentTimeMillis() - ageMin * 60000 })
    // Old rows go first, so the country holds only the servers given; with none it is left empty.
    deleteVPNOfCountry(code)
    addVPN(servers.map { (host, config) -> VPNObject().apply {
        HostName = host; CountryShort = code; OpenVPN_ConfigData_Base64 = Base64.getEncoder().encodeToString(config.toByteArray())
    } })
}

@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    private lateinit var home: HomeActivity
    private val dao get() = VPNDB.instance.vpnDao()
    private val jp = Country("Japan", "JP")
    private val kr = Country("Korea Republic of", "KR")

    private fun text(id: Int) = home.findViewById<TextView>(id).text.toString()

    private fun hosts(code: String) = dao.getVPNOfCountry(code).map { it.HostName }

    @Before
    fun launch() {
        home = Host.start()
    }

    @After
    fun stop() = Host.stop()

    @Test
    fun serverCacheIsUsedOnlyWhileFreshAndNotEmpty() {
        // At 14 minutes the cached server is used as is. An empty cache at 0 minutes and a
        // 16-minute-old one are both fetched again, so the limit lies above 14 and at most 16
        // minutes.
        cache("JP", 14, "jp-cached" to "client\n")
        home.runVpnOfCountry(jp)
        assertEquals(listOf("jp-cached"), home.listCurrentVpn?.map { it.HostName })
        cache("KR", 0)
        home.runVpnOfCountry(kr)
        assertTrue(Host.settle { hosts("KR") == listOf("kr-live") })
        cache("JP", 16, "jp-cached" to "client\n")
        home.runVpnOfCountry(jp)
        assertTrue(Host.settle { hosts("JP").let { "jp-live" in it && "jp-cached" !in it } })
    }

    @Test
    fun profilesThatCannotStartStopBeforeTheTunnel() {
        // auth-user-pass with no saved credentials stops at the wait for user input, not at a
        // connection.
        cache("KR", 0, "kr-no-password" to "client\nremote 127.0.0.1 ${Host.LIVE_PORT}\nauth-user-pass\n")
        home.runVpnOfCountry(kr)
        assertTrue(Host.settle { VpnStatus.mLastLevel == ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT })
        assertEquals("Stop finding", text(R.id.tvStatus))

        // A cert line with no key raises the config error dialog, and its positive button closes
        // the home screen without a tunnel.
        cache("JP", 0, "jp-cert-no-key" to "client\nremote 127.0.0.1 ${Host.LIVE_PORT}\ncert client.crt\n")
        home.runVpnOfCountry(jp)
        assertTrue(Host.settle { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(home.getString(R.string.config_error_found), shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(Host.settle { home.isFinishing })
        assertFalse(VpnStatus.isConnected())
    }

    @Test
    fun retryCountInTheStatusMessageDecidesWhenToGiveUp() {
        home.runVpnOfCountry(kr)
        assertTrue(Host.settle { VpnStatus.isConnected() })
        // A non-numeric count and a count of 1 keep retrying; the count of 2 below ends the
        // connection.
        for (count in listOf("x", "1")) VpnStatus.updateStateString("RECONNECTING", count, 0, ConnectionStatus.LEVEL_CONNECT_RETRY)
        assertEquals("Connection retrying", text(R.id.tvIP))
        assertEquals("Disconnect", text(R.id.tvStatus))
        VpnStatus.updateStateString("RECONNECTING", "2", 0, ConnectionStatus.LEVEL_CONNECT_RETRY)
        assertEquals("GO", text(R.id.tvStatus))
        assertFalse(VpnStatus.isVPNActive())
    }
}

package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.database.VPNDB
import ae.alrolin.fast.nowvpn.helper.constraintLayoutWidth
import ae.alrolin.fast.nowvpn.helper.convertToString
import ae.alrolin.fast.nowvpn.helper.load
import ae.alrolin.fast.nowvpn.helper.px
import ae.alrolin.fast.nowvpn.model.AdsConfig
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.FBConfig
import ae.alrolin.fast.nowvpn.model.VPNObject
import ae.alrolin.fast.nowvpn.start.Host
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import de.blinkt.openvpn.VpnProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private fun vpn(host: String, country: String, fav: Boolean = false) =
        VPNObject().apply { HostName = host; CountryShort = country; isFav = fav }

    @Test
    fun daoPutsFavouritesFirstFindsCodePrefixReplacesAndDeletesByHost() {
        Host.reset()
        val dao = VPNDB.instance.vpnDao()
        dao.addVPN(listOf(vpn("a", "JP"), vpn("b", "JP", fav = true), vpn("c", "KR")))
        assertEquals("b", dao.getVPNOfCountry("JP").first().HostName)
        dao.addVPN(listOf(vpn("a", "KR")))
        assertEquals(listOf("b"), dao.getVPNOfCountry("JP").map { it.HostName })
        dao.deleteVPN("c")
        assertEquals(listOf("a"), dao.getVPNOfCountry("KR").map { it.HostName })
        dao.addCountry(listOf(Country("Japan", "JP"), Country("Korea", "KR"), Country("Japan (old)", "JP")))
        assertEquals(listOf("Japan (old)", "Korea"), dao.getListCountry().map { it.name }.sorted())
        assertEquals("Korea", dao.getCountryByCode("K").name)
        dao.updateFBConfig(FBConfig().apply { lastUpdate = 1 })
        dao.updateFBConfig(FBConfig().apply { lastUpdate = 2 })
        assertEquals(2L, dao.getFBConfig()!!.lastUpdate)
        // HomeActivity reads both with ?. : a missing row gives null, not an exception.
        assertNull(dao.getTimeUpdateOfCountry("JP"))
        assertNull(dao.getCountryByCode("XX"))
    }

    @Test
    fun importEmbedsBlocksClearsPlainCrlStampsServerAndGivesNullWhenUnparsableOrNotBase64() {
        val config = "client\nremote 10.0.0.1 443 tcp\n<ca>\nCA\n</ca>\n<cert>\nCERT\n</cert>\n<key>\nKEY\n</key>\n" +
            "tls-auth ta.key 1\ncrl-verify crl.pem\n"
        fun import(conf: String, setup: VPNObject.() -> Unit): VpnProfile? {
            var result: VpnProfile? = null
            var done = false
            VPNObject().apply { OpenVPN_ConfigData_Base64 = Base64.getEncoder().encodeToString(conf.toByteArray()); setup() }
                .importToVpnProfile { result = it; done = true }
            assertTrue(Host.settle { done })
            return result
        }
        val p = import(config) { HostName = "jp-1"; CountryShort = "JP"; CountryLong = "Japan"; isUsingPassword = true; userName = "u"; password = "p" }!!
        assertEquals(listOf("[[INLINE]]CA\n", "[[INLINE]]CERT\n", "[[INLINE]]KEY\n", "ta.key", null),
            listOf(p.mCaFilename, p.mClientCertFilename, p.mClientKeyFilename, p.mTLSAuthFilename, p.mCrlFilename))
        assertEquals(listOf("u", "p", "jp-1", "JP", "Japan"), listOf(p.mUsername, p.mPassword, p.mHostName, p.mCountryCode, p.mName))
        val noPassword = import(config) { userName = "u"; password = "p" }!!
        assertEquals(listOf(null, null), listOf(noPassword.mUsername, noPassword.mPassword))
        assertNull(import("client\ndev tun\n") {})
        for (missingOrBad in listOf(null, "abcde")) assertNull(import("") { OpenVPN_ConfigData_Base64 = missingOrBad })
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun helpersKeepTheirRules() {
        assertEquals("a\nb\n", "a\r\nb".byteInputStream().convertToString())
        assertEquals(32f, 16.px())
        val app = RuntimeEnvironment.getApplication()
        val inConstraint = View(app).also { ConstraintLayout(app).addView(it, ConstraintLayout.LayoutParams(1, 1)) }
        val inFrame = View(app).also { FrameLayout(app).addView(it, FrameLayout.LayoutParams(1, 1)) }
        inConstraint.constraintLayoutWidth(10)
        inFrame.constraintLayoutWidth(10)
        assertEquals(listOf(20, 1), listOf(inConstraint.layoutParams.width, inFrame.layoutParams.width))
        val ads = AdsConfig("", "", "", "", "", "fan")
        assertEquals(listOf(true, false), listOf(ads.isLoadFAN(), ads.copy(adsType = "FAN").isLoadFAN()))
        val bad = VPNObject().apply { Score = "x"; Speed = "1.5" }
        assertEquals(listOf(0L, 0L, 1000L), listOf(bad.getScoreInt().toLong(), bad.getSpeedLong(), bad.getPingInt().toLong()))
        val image = ImageView(app).apply { layoutParams = ViewGroup.LayoutParams(10, 10) }
        image.load("file:///android_asset/flags/jp.png")
        assertTrue(Host.settle { image.drawable != null })
    }
}

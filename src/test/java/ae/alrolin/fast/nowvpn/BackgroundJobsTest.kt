package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.api.ApiService
import ae.alrolin.fast.nowvpn.fcm.NowFbMessagingService
import ae.alrolin.fast.nowvpn.helper.VersionManager
import ae.alrolin.fast.nowvpn.helper.logAnalytics
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.VPNObject
import ae.alrolin.fast.nowvpn.start.Host
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import de.blinkt.openvpn.R
import localserver.ListServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import vn.vietsens.elife.erpstore.manager.local.PreferencesHelper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun stop() = Host.stop()

    private fun message(vararg pairs: Pair<String, String>) =
        RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } })

    @Test
    fun pushWithBodyPostsNotificationOpeningHomeAndDataOnlyPostsNothing() {
        val service = Robolectric.buildService(NowFbMessagingService::class.java).create().get()
        val posted = shadowOf(service.getSystemService(NotificationManager::class.java))
        service.onMessageReceived(message("from" to "fcm", "promo" to "1"))
        assertTrue(posted.allNotifications.isEmpty())
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.notification.title" to "Hi", "gcm.notification.body" to "News"))
        val n = posted.allNotifications.single()
        assertEquals(service.getString(R.string.default_notification_channel_id), n.channelId)
        assertEquals("Hi: News", "${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        assertEquals(HomeActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun updateCheckPromptsForNewerVersionAndOpensStoreOrBrowser() {
        val home = Host.start()
        // The launch's own check reads the start data's and_version=1.0.4: no prompt.
        assertTrue(Host.settle { PreferencesHelper.shared.getStringValue(VersionManager.STORE_VERSION, "") == "1.0.4" })
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        val config = tmp.newFile("remote.properties").apply { writeText("and_version=1.0.10\n") }
        System.setProperty("firebase.remoteconfig.source", config.path)
        VersionManager.shared.fetchStoreVersion(home)
        assertTrue(Host.settle { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(shadowOf(dialog).message.contains("1.0.10"))
        // Resolve intents as a device does: only the apps registered here exist.
        shadowOf(home.application).checkActivities(true)
        val market = "market://details?id=${home.packageName}"
        val web = "https://play.google.com/store/apps/details?id=${home.packageName}"
        fun install(uri: String) = shadowOf(home.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "app"; name = "app.Main" } })
        install(web)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() // "Update", no store app
        assertEquals(web, shadowOf(home).nextStartedActivity.dataString)
        install(market)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(market, shadowOf(home).nextStartedActivity.dataString)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick() // "Cancel"
        assertFalse(dialog.isShowing)
        val v = VersionManager.shared
        assertEquals(listOf(1, -1, 0), listOf(v.versionCompare("1.0.10", "1.0.9"), v.versionCompare("1.0", "1.0.1"), v.versionCompare("1.0.4", "1.0.4")))
    }

    @Test
    fun listsTryFirebaseThenServersDroppingFailuresAndGiveNullWhenNoneLeft() {
        Host.reset()
        File(tmp.root, "firebase/VPN").mkdirs()
        File(tmp.root, "firebase/VPN/JP.json").writeText("""[{"HostName":"jp-fb","CountryShort":"JP"}]""")
        File(tmp.root, "up").mkdirs()
        File(tmp.root, "up/country04.json").writeText("""[{"name":"Japan","code":"JP","score":2}]""")
        val server = ListServer(tmp.root)
        val base = server.baseUrl
        try {
            HomeActivity.serverFirebase = "$base/firebase/"
            HomeActivity.listServer = arrayListOf("$base/down", "$base/up")
            HomeActivity.serverUrl = "$base/down"
            var countries: List<Country>? = null
            ApiService.shared().loadCountries { countries = it }
            assertTrue(Host.settle { countries != null })
            assertEquals("Japan", countries!!.single().name)
            assertFalse(HomeActivity.isUsingFirebase)
            assertEquals(listOf("$base/up"), HomeActivity.listServer)

            HomeActivity.isUsingFirebase = true
            var vpns: List<VPNObject>? = null
            ApiService.shared().loadVPNOfCountry("jp") { vpns = it }
            assertTrue(Host.settle { vpns != null })
            assertEquals("jp-fb", vpns!!.single().HostName)

            var done = false
            ApiService.shared().loadVPNOfCountry("kr") { vpns = it; done = true }
            assertTrue(Host.settle { done })
            assertNull(vpns)
            assertTrue(HomeActivity.listServer.isEmpty())
            assertFalse(HomeActivity.isUsingFirebase)
        } finally {
            server.stop()
        }
    }

    @Test
    fun savedListsFallBackToBuiltInsBackupReadsAssetAndEventsLog() {
        Host.reset()
        assertSame(ApiService.listServer, ApiService.shared().getListServerSaved())
        assertSame(ApiService.listServerFirebase, ApiService.shared().getListServerFirebaseSaved())
        Host.pointAppAt(listOf("http://f/"), listOf("http://s"))
        assertEquals(listOf("http://s"), ApiService.shared().getListServerSaved())
        assertEquals(listOf("http://f/"), ApiService.shared().getListServerFirebaseSaved())
        var backup: List<VPNObject>? = null
        ApiService.shared().getBackupVPN { backup = it }
        assertEquals(emptyList<VPNObject>(), backup)
        logAnalytics("Connect", listOf("country" to "JP"))
    }
}

package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.database.VPNDB
import ae.alrolin.fast.nowvpn.dialogs.VipUserDialog
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.FBConfig
import ae.alrolin.fast.nowvpn.start.Host
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import de.blinkt.openvpn.R
import localserver.ListServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import vn.vietsens.elife.erpstore.manager.local.PreferencesHelper

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * A getter, not a stored value: Host.reset() clears the VPNDB singleton field, and a value
     * captured when the test object was built would hold the database from before that reset.
     */
    private val dao get() = VPNDB.instance.vpnDao()

    /** HomeActivity launched with the local servers up; the saved lists point at [base]. */
    private fun home(vip: Boolean = false, base: String? = null): HomeActivity {
        Host.reset()
        Host.startServers()
        // reset() above has already emptied purchasedForTest, so the VIP product is owned only
        // when this test asks for it.
        if (vip) BillingClient.purchasedForTest.add(BaseActivity.VIP_SKU_ID)
        // A given base replaces the running list server's address, as the no-answer test does with
        // a stopped server's URL.
        val url = base ?: Host.listServer!!.baseUrl
        // Both saved lists get the same base URL, the first with a trailing slash and the second
        // without.
        Host.pointAppAt(listOf("$url/"), listOf(url))
        return Host.launch()
    }

    /**
     * Only bound rows are returned: findViewHolderForAdapterPosition gives null for a position
     * that is not laid out, and mapNotNull drops it, so a list longer than the screen comes back
     * shorter than itemCount.
     */
    private fun rows(a: Activity): List<View> = a.findViewById<RecyclerView>(R.id.recyclerView).let { rv ->
        (0 until rv.adapter!!.itemCount).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView }
    }

    private fun names(a: Activity) = rows(a).map { it.findViewById<TextView>(R.id.tv_country).text.toString() }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Reads the title of the most recently created alert dialog, or null if none was made; it does
     * not check that the dialog is still showing.
     */
    private fun noticeTitle() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }

    /**
     * Runs after every test, passing or failing, so the servers and the launched HomeActivity do
     * not carry into the next test.
     */
    @After
    fun stop() = Host.stop()

    @Test
    fun countryListFetchesWhenStaleReturnsCodeAndHomeConnectsToIt() {
        val home = home()
        // Waits for the launch's own country fetch to record a non-zero lastUpdateCountry, so that
        // fetch cannot overwrite the rows put in next.
        assertTrue(Host.settle { (dao.getFBConfig()?.lastUpdateCountry ?: 0L) > 0 })
        dao.deleteAllCountry()
        // A single sentinel row: if the chooser showed it, the stale cache would not have been
        // replaced by the server's list.
        dao.addCountry(listOf(Country("Testland", "tl")))
        dao.updateFBConfig(FBConfig()) // stale: last update at 0
        home.findViewById<View>(R.id.btnSelectCountry).performClick()
        var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // The also keeps the intent, because nextStartedActivityForResult takes it off the
        // shadow's queue and a second call would not return it.
        Host.settle { shadowOf(home).nextStartedActivityForResult?.also { started = it } != null }
        assertEquals(HomeActivity.START_SELECT_COUNTRY, started!!.requestCode)
        // The chooser is built by hand from the captured intent; Robolectric does not start it on
        // its own.
        val list = Robolectric.buildActivity(ListCountryActivity::class.java, started!!.intent).setup().get()
        assertTrue(Host.settle { names(list) == listOf("Japan", "Korea Republic of") })
        // Row 1 is "Korea Republic of", following the order asserted just above.
        rows(list)[1].performClick()
        assertTrue(list.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        // Hands the chooser's result back to HomeActivity as the system would; the next lines
        // expect this to lead to a connection to that country.
        shadowOf(home).receiveResult(started!!.intent, Activity.RESULT_OK, shadowOf(list).resultIntent)
        assertTrue(Host.settle { text(home, R.id.tvIP).startsWith("Connected") })
        assertEquals("Korea Republic of", text(home, R.id.tvLocation))

        // A fresh cache is shown without a request; the code goes back upper-case.
        dao.deleteAllCountry()
        dao.addCountry(listOf(Country("Testland", "tl")))
        // Built from the same intent as the first chooser, so only the state of the cache differs
        // between the two.
        val cached = Robolectric.buildActivity(ListCountryActivity::class.java, started!!.intent).setup().get()
        assertTrue(Host.settle { names(cached) == listOf("Testland") })
        rows(cached)[0].performClick()
        assertEquals("TL", shadowOf(cached).resultIntent.getStringExtra("code"))
    }

    @Test
    fun countryListShowsNoticeWhenNoServerAnswers() {
        // The server is started and stopped at once, so its baseUrl names an address that no
        // server answers.
        val dead = ListServer(Host.data).apply { stop() }.baseUrl
        home(base = dead)
        val list = Robolectric.buildActivity(ListCountryActivity::class.java).setup().get()
        assertTrue(Host.settle { noticeTitle() == "Can't load list country, please try later." })
        // After the failure the list stays empty; no rows are shown in place of the missing data.
        assertEquals(emptyList<String>(), names(list))
    }

    @Test
    fun vipButtonOpensPlanWithPriceAndUnpaidBuyKeepsUserNonVip() {
        val home = home()
        // vipSku is set asynchronously after launch; settle runs the main looper until it is,
        // before the button is tapped.
        assertTrue(Host.settle { home.vipSku != null })
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.btnVip).visibility)
        home.findViewById<View>(R.id.btnVip).performClick()
        // A lambda, not a value: each call looks the fragment up again, so it sees the dialog
        // being added and, later, removed.
        val dialog = { home.supportFragmentManager.findFragmentByTag("VipUserDialog") as VipUserDialog? }
        assertTrue(Host.settle { dialog()?.view != null })
        assertEquals("\$2.99", dialog()!!.requireView().findViewById<TextView>(R.id.costPlan1Tv).text.toString())
        dialog()!!.requireView().findViewById<View>(R.id.btnBuy).performClick()
        assertTrue(Host.settle { dialog() == null })
        // Because no purchase was recorded, the user stays non-VIP and the buy entry stays on the
        // home screen.
        assertFalse(home.isVipUser())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.btnVip).visibility)
    }

    @Test
    fun vipUserSeesIconAndTheirPlanWithoutBuy() {
        val home = home(vip = true)
        // The icon appears only after the launch's asynchronous work has run, hence settle rather
        // than a direct check.
        assertTrue(Host.settle { home.findViewById<View>(R.id.icVip).visibility == View.VISIBLE })
        assertEquals(View.GONE, home.findViewById<View>(R.id.btnVip).visibility)
        home.findViewById<View>(R.id.icVip).performClick()
        val dialog = { home.supportFragmentManager.findFragmentByTag("VipUserDialog") as VipUserDialog? }
        assertTrue(Host.settle { dialog()?.view != null })
        val view = dialog()!!.requireView()
        assertEquals("Your plan", view.findViewById<TextView>(R.id.titleTv).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.btnBuy).visibility)
    }
}

@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {
    /**
     * Each fake app is registered as resolving this intent, so package-manager queries for
     * launchable apps return it.
     */
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /**
     * Registers a fake app with a label, an icon and a launcher entry; internet decides whether
     * INTERNET is requested and granted, and the test expects an app without it (Beta Clock) never
     * to be listed.
     */
    private fun install(pkg: String, label: String, internet: Boolean) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = app
            if (internet) requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            // The flags array is parallel to requestedPermissions, one entry per permission, so
            // its single entry marks INTERNET as granted.
            if (internet) requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        })
        pm.setApplicationIcon(pkg, android.graphics.drawable.ColorDrawable())
        pm.addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = app }
        })
    }

    /** Each row as "label:ban" or "label:circle". */
    private fun rows(a: Activity): List<String> = a.findViewById<RecyclerView>(R.id.recyclerView).let { rv ->
        (0 until rv.adapter!!.itemCount).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView }.map {
            // createdFromResId tells which drawable resource the checkbox image was built from:
            // ic_ban gives ":ban" and any other drawable gives ":circle".
            val icon = shadowOf(it.findViewById<ImageView>(R.id.ivCheckbox).drawable).createdFromResId
            it.findViewById<TextView>(R.id.tv_country).text.toString() + if (icon == R.drawable.ic_ban) ":ban" else ":circle"
        }
    }

    /**
     * The row must be bound on screen, or findViewHolderForAdapterPosition gives null and the !!
     * throws.
     */
    private fun tap(a: Activity, row: Int) = a.findViewById<RecyclerView>(R.id.recyclerView)
        .findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.ivCheckbox).performClick()

    @Test
    fun disallowedAppsListFilterToggleAndSavedSet() {
        // Clears the database singleton field and the other Host statics; no servers are started
        // for this screen.
        Host.reset()
        install("com.example.chat", "Alpha Chat", true)
        install("net.post.box", "Zeta Mail", true)
        install("com.example.clock", "Beta Clock", false)
        // The host stands for the launcher's icons; the app's own is not registered by Robolectric.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setApplicationIcon("de.blinkt.openvpn", android.graphics.drawable.ColorDrawable())
        val controller = Robolectric.buildActivity(DisallowAppActivity::class.java).setup()
        val a = controller.get()
        // The expected rows are sorted by label (Alpha, Now VPN, Zeta) rather than in install
        // order, and Beta Clock is absent because it was installed without INTERNET.
        assertTrue(Host.settle { rows(a) == listOf("Alpha Chat:circle", "Now VPN:circle", "Zeta Mail:circle") })

        val search = a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.app_search_widget)
        search.expandActionView()
        val searchView = search.actionView as SearchView
        // "zeta" matches the label "Zeta Mail" whatever its case.
        searchView.setQuery("zeta", false)
        assertTrue(Host.settle { rows(a) == listOf("Zeta Mail:circle") })
        // "EXAMPLE" matches Alpha Chat through its package com.example.chat, ignoring case; Beta
        // Clock, also under com.example, stays out because it lacks INTERNET.
        searchView.setQuery("EXAMPLE", false)
        assertTrue(Host.settle { rows(a) == listOf("Alpha Chat:circle") })
        tap(a, 0)
        assertTrue(Host.settle { rows(a) == listOf("Alpha Chat:ban") })
        // Clearing the query brings back every row, and Alpha Chat keeps its ban.
        searchView.setQuery("", false)
        assertTrue(Host.settle { rows(a) == listOf("Alpha Chat:ban", "Now VPN:circle", "Zeta Mail:circle") })
        tap(a, 2)
        assertTrue(Host.settle { rows(a)[2] == "Zeta Mail:ban" })
        // A second tap toggles Zeta Mail back, so it ends up outside the saved set.
        tap(a, 2)
        assertTrue(Host.settle { rows(a)[2] == "Zeta Mail:circle" })

        // The set is expected to be saved by the time the screen is destroyed, holding only Alpha
        // Chat's package, since Zeta was toggled off.
        controller.pause().stop().destroy()
        assertEquals(listOf("com.example.chat"), VPNDB.instance.vpnDao().getListAppDisallow().map { it.packageName })
        val again = Robolectric.buildActivity(DisallowAppActivity::class.java).setup().get()
        // A new screen reads the saved set back, so Alpha Chat starts banned.
        assertTrue(Host.settle { rows(again) == listOf("Alpha Chat:ban", "Now VPN:circle", "Zeta Mail:circle") })
        ShadowPausedAsyncTask.overrideExecutor {} // closed before the loader reads the saved set
        // Closing a screen that never read the saved set must leave that set as it was, which the
        // next assertion checks.
        Robolectric.buildActivity(DisallowAppActivity::class.java).setup().pause().stop().destroy()
        assertEquals(listOf("com.example.chat"), VPNDB.instance.vpnDao().getListAppDisallow().map { it.packageName })
    }

    @Test
    fun policyLoadsThePolicyAddressWithJavaScript() {
        val webView = Robolectric.buildActivity(PolicyActivity::class.java).setup().get().findViewById<WebView>(R.id.webView)
        assertTrue(webView.settings.javaScriptEnabled)
        // lastLoadedUrl records the last loadUrl call on the WebView's shadow; Robolectric does
        // not fetch the page.
        assertEquals("https://app-policy.example/policy.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun rateScreenIgnoresBackAndEachButtonSavesItsFlagsAndCloses() {
        val prefs = PreferencesHelper.shared
        // Each pass covers one button: NEGATIVE leaves isRated false, NEUTRAL and POSITIVE set it
        // true, and every button clears isShowRate.
        for ((button, rated) in listOf(AlertDialog.BUTTON_NEGATIVE to false, AlertDialog.BUTTON_NEUTRAL to true, AlertDialog.BUTTON_POSITIVE to true)) {
            // The flags are reset before each pass, so a value left by the previous button cannot
            // satisfy this pass's assertions.
            prefs.putValue("isRated", false)
            prefs.putValue("isShowRate", true)
            val a = Robolectric.buildActivity(ShowRateActivity::class.java).setup().get()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(dialog.isShowing)
            // Back must not close the screen while the dialog is up.
            a.onBackPressed()
            assertFalse(a.isFinishing)
            dialog.getButton(button).performClick()
            assertTrue(a.isFinishing)
            assertFalse(dialog.isShowing)
            assertEquals(rated, prefs.getBooleanValue("isRated"))
            assertFalse(prefs.getBooleanValue("isShowRate"))
        }
        // Checked once, after the loop, against an activity started by one of the passes that set
        // isRated.
        assertEquals("market://details?id=de.blinkt.openvpn", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }
}

/*
 * Drives the main screen of a VPN client. It picks a country, gets that country's server list from
 * a 15-minute database cache or the network, turns a server into an OpenVPN profile and launches
 * it, then reacts to the connection states that VpnStatus reports. Server lists reach the callback
 * objects built in runVpnOfCountry and runVpnOfVPNBook. When updateState sees a failed or stalled
 * connection, openNextVPNInList walks listCurrentVpn. The bound OpenVPNService is held in mService
 * between onResume and onPause, and the weak self reference lets network callbacks return early
 * once onDestroy has cleared it.
 */
package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.api.ApiService
import ae.alrolin.fast.nowvpn.database.VPNDB
import ae.alrolin.fast.nowvpn.dialogs.VipUserDialog
import ae.alrolin.fast.nowvpn.helper.VersionManager
import ae.alrolin.fast.nowvpn.helper.showConfirm
import ae.alrolin.fast.nowvpn.helper.showNotice
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.CountryTimeUpdate
import ae.alrolin.fast.nowvpn.model.FBConfig
import ae.alrolin.fast.nowvpn.model.VPNObject

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import com.airbnb.lottie.LottieDrawable
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.requests.tryCancel
import com.github.kittinunf.fuel.httpGet
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import de.blinkt.openvpn.R
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.Preferences
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper
import de.blinkt.openvpn.core.VpnStatus

import java.io.IOException
import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_home2.*

import org.json.JSONException
import org.json.JSONObject

import vn.vietsens.elife.erpstore.manager.local.PreferencesHelper
import vn.zenity.football.manager.encrypt.decryptMsg

/**
 * Registers itself as a VpnStatus state listener once the service binds, so every connection
 * change reaches updateState.
 */
class HomeActivity : BaseActivity(), VpnStatus.StateListener {
  /**
   * Servers still to try for the current attempt. Null means no list-driven attempt is running,
   * and updateState then disconnects instead of trying another server.
   */
  internal var listCurrentVpn: List<VPNObject>? = null
  /**
   * Each pending request is kept so it can be cancelled before a replacement is issued, or in
   * onDestroy.
   */
  private var requestIP: Request? = null
  private var requestCountry: Request? = null
  private var requestVPN: Request? = null
  /**
   * Both transient passwords are passed to needUserPWInput when the VPN permission result arrives.
   */
  private var mTransientCertOrPCKS12PW: String? = null
  private var mTransientAuthPW: String? = null
  /**
   * Network callbacks check get() and do nothing once onDestroy has cleared this reference.
   */
  var self: WeakReference<HomeActivity> = WeakReference(this)
  /**
   * Set only while the service is bound. Every call goes through ?., so with no binding a stop
   * request does nothing.
   */
  protected var mService: IOpenVPNServiceInternal? = null
  /**
   * Set while the next server is being imported, so further state updates cannot start yet another
   * server in parallel.
   */
  internal var isWaitingNextVpn = false
  /**
   * When true, running out of servers moves on to another country instead of reporting failure.
   */
  var isRandomCountry = true
  /**
   * Returned by getNeedCheckVipUser.
   */
  private val needCheckVipUser: Boolean = true
  private var isFBLoadFailed = false
  private var failedLoadAdCount = 0
  /**
   * Limits the interstitial shown after a disconnect result to once per activity instance.
   */
  var isShowFullAds = false
  /**
   * Set when an su command exits with 0, after which the chown of the tun device is skipped.
   */
  private var mCmfixed = false
  /**
   * Reset on LEVEL_START and set on the first "no server reply yet" state of an attempt.
   */
  private var isServerDidNotReply = false

  private val connection: ServiceConnection = object : ServiceConnection {
    override fun onServiceConnected(className: ComponentName, service: IBinder) {
      // The listener is added on each bind and removed in onDestroy.
      VpnStatus.addStateListener(this@HomeActivity)

      mService = IOpenVPNServiceInternal.Stub.asInterface(service)
      onVPNServiceConnected()
    }

    override fun onServiceDisconnected(arg0: ComponentName) {
      mService = null

      onVPNServiceConnected(false)
    }
  }

  override fun getNeedCheckVipUser(): Boolean {
    return needCheckVipUser
  }

  /**
   * The saved server lists are shuffled before super.onCreate, so element 0 is a random saved
   * entry. If a list is empty, the companion default stays in place.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    listServer = ApiService.shared().getListServerSaved()
    listServerFirebase = ApiService.shared().getListServerFirebaseSaved()

    listServerFirebase.shuffle()
    listServer.shuffle()

    if (listServer.isNotEmpty()) {
      serverUrl = listServer[0]
    }

    if (!listServerFirebase.isNullOrEmpty()) {
      serverFirebase = listServerFirebase[0]
    }
    ApiService.shared().getListServer()

    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_home2)

    loadAds()
    setupInterAds()
    setAdsListener(interAdsListener)

    loadInterstitialAd()

    toolbar.inflateMenu(R.menu.home)

    // Returning true marks every menu item as handled, including ids that no branch matches.
    this.toolbar.setOnMenuItemClickListener { item ->
      when (item.itemId) {
        R.id.action_rate -> {
          launchMarket()
          // The flag is set right after the market is opened, and from then on showRateApp returns
          // without prompting.
          PreferencesHelper.shared.putValue("isRated", true)
        }

        R.id.action_feedback -> composeEmail("Feedback app Windy VPN")

        R.id.action_ip -> whatYourIp()

        R.id.action_share -> shareApp()

        R.id.action_policy -> startActivity(Intent(this, PolicyActivity::class.java))

        R.id.action_apps -> startActivity(Intent(this, DisallowAppActivity::class.java))
      }

      return@setOnMenuItemClickListener true
    }

    // The same 15-minute window is checked again inside getListCountry. While the cache is fresh,
    // that call answers at once without a request.
    val fbConfig = VPNDB.instance.vpnDao().getFBConfig()
    // Firebase servers are refreshed when the last country update is older than minute15, and the
    // country list is reloaded after that. The unconditional getListCountry call below covers the
    // case where the cache is still fresh.
    if (System.currentTimeMillis() - (fbConfig?.lastUpdateCountry ?: 0L) > minute15) {
      ApiService.shared().getListServerFirebase {
        this.getListCountry()
      }
    }

    this.getListCountry()

    // Tapping the overlay only hides it. Any connection attempt keeps running.
    progressView.setOnClickListener {
      progressView.visibility = View.GONE
      progressAnimation.pauseAnimation()
    }

    btnConnect.setOnClickListener(ConnectClickListener(this))

    this.reloadCurrentIp()

    btnSelectCountry.setOnClickListener(ListCountryClickListener(this))
    VersionManager.shared.fetchStoreVersion(this)
  }

  /**
   * Puts the screen into random mode, shows the "finding" state, and picks one of two built-in
   * countries before fetching its servers.
   */
  internal fun connectRandom() {
    tvLocation.text = "ALL (RANDOM)"

    ivFlag.setImageResource(R.mipmap.ic_launcher)

    showFindingServer()

    this.isRandomCountry = true

    // A parse failure yields an empty list, which the next check turns into a notice and a reset
    // view.
    val list: ArrayList<Country> = try {
      val countryList = "[{\"score\": 238155088, \"code\": \"JP\", \"name\": \"Japan\"}, {\"score\": 135863617, \"code\": \"KR\", \"name\": \"Korea Republic of\"}]"
      val gson = Gson()
      gson.fromJson(countryList, object : TypeToken<ArrayList<Country>>() {}.type)
    } catch (e: Exception) {
      ArrayList()
    }

    if (list.isNullOrEmpty()) {
      this.resetStartView()
      showNotice(this, "Sorry, we can't find any country now.")
      return
    }

    // currentTimeMillis() % 2 is 0 or 1. With two countries, size 2 > random, so that value is the
    // index: a time ending in 7 gives 1, the second entry. The modulo-size branch is taken only
    // for a one-element list and an odd time.
    val random = System.currentTimeMillis() % 2
    val randomCountry = list[if (list.size > random) random.toInt() else (System.currentTimeMillis() % list.size).toInt()]

    runVpnOfCountry(randomCountry)
  }

  /**
   * The childCount check stops a second banner from being added if this runs again.
   */
  private fun loadAds() {
    if (adsArea.childCount == 0) {
      val adView = AdView(this)
      adView.adSize = AdSize.LARGE_BANNER
      adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"

      val params = RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.MATCH_PARENT)

      params.addRule(RelativeLayout.CENTER_IN_PARENT)
      adView.layoutParams = params

      adsArea.addView(adView)

      adView.loadAd(adRequestBuild())
    }
  }

  internal fun runVpnOfCountry(country: Country) {
    getListVPNOfCountry(country, CountryVpnCallback(this, country))
  }

  internal fun runVpnOfVPNBook() {
    getListVPNBook(VpnBookCallback(this))
  }

  /**
   * setMinProgress(0.1f) makes each infinite loop restart at 10% of the animation. Disabling
   * resets progress to 0 so the next start begins clean.
   */
  private fun enableLoadingAnimation(isEnable: Boolean = true) {
    if (isEnable) {
      animation.visibility = View.VISIBLE
      animation.speed = 1.5f
      animation.repeatCount = LottieDrawable.INFINITE
      animation.setMinProgress(0.1f)
      animation.playAnimation()

      animationText.visibility = View.VISIBLE
      animationText.playAnimation()
    } else {
      animation.visibility = View.GONE
      animation.progress = 0f
      animation.cancelAnimation()

      animationText.visibility = View.GONE
      animationText.cancelAnimation()
    }
  }

  private fun enableButtonAnimation(isEnable: Boolean = true) {
    if (isEnable) {
      animationButton.visibility = View.VISIBLE
      animationButton.playAnimation()
    } else {
      animationButton.visibility = View.GONE
      animationButton.progress = 0f
      animationButton.cancelAnimation()
    }
  }

  internal fun cancelListenerListCountry() {
    if (requestCountry != null) {
      requestCountry?.tryCancel()
    }
  }

  /**
   * The list is served from the database when it is younger than minute15. Otherwise it is
   * fetched, and the stored countries are replaced as a whole. A null response keeps the old rows
   * and reports false.
   */
  private fun getListCountry(listener: ((Boolean) -> Unit)? = null) {
    cancelListenerListCountry()
    var fbConfig = VPNDB.instance.vpnDao().getFBConfig()
    val currentTime = System.currentTimeMillis()

    // A missing FBConfig counts as time 0, so the first run always fetches. With a fresh cache the
    // listener is called synchronously with true.
    if (currentTime - (fbConfig?.lastUpdateCountry ?: 0L) < minute15) {
      listener?.invoke(true)
      return
    }

    requestCountry = ApiService.shared().loadCountries { countries ->
      if (self.get() == null) return@loadCountries
      if (countries == null) {
        listener?.invoke(false)
        return@loadCountries
      }

      // Delete-then-add replaces the table as a whole, so countries dropped by the server
      // disappear.
      VPNDB.instance.vpnDao().deleteAllCountry()
      VPNDB.instance.vpnDao().addCountry(countries)

      if (fbConfig == null) {
        fbConfig = FBConfig()
      }

      // The timestamp is stamped only after a successful load, so a failed load is retried on the
      // next call.
      fbConfig!!.lastUpdateCountry = System.currentTimeMillis()
      VPNDB.instance.vpnDao().updateFBConfig(fbConfig!!)

      listener?.invoke(true)
    }
  }

  internal fun cancelListenerVpn() {
    if (requestVPN != null) {
      requestVPN?.tryCancel()
    }
  }

  /**
   * The cache is keyed per country code through CountryTimeUpdate. A fresh but empty cache still
   * goes to the network, so an emptied list is refilled.
   */
  private fun getListVPNOfCountry(country: Country, listener: ((List<VPNObject>) -> Unit)?) {
    cancelListenerVpn()
    val countryTimeUpdate = VPNDB.instance.vpnDao().getTimeUpdateOfCountry(country.code)
    if (System.currentTimeMillis() - (countryTimeUpdate?.lastUpdate ?: 0L) < minute15) {
      val listVPNDB = VPNDB.instance.vpnDao().getVPNOfCountry(country.code)
      if (listVPNDB.isNotEmpty()) {
        listener?.invoke(listVPNDB)
        return
      }
    }

    requestVPN = ApiService.shared().loadVPNOfCountry(country.code) { listVPN ->
      if (self.get() == null) return@loadVPNOfCountry
      if (listVPN == null) {
        // On a failed request the listener still runs, with whatever rows the database holds for
        // that country, possibly an empty list.
        listener?.invoke(VPNDB.instance.vpnDao().getVPNOfCountry(country.code))
        return@loadVPNOfCountry
      }

      val newCountryTimeUpdate = CountryTimeUpdate()
      newCountryTimeUpdate.countryShort = country.code
      newCountryTimeUpdate.lastUpdate = System.currentTimeMillis()
      // Timestamp, delete and insert run in this order, so the country's rows become exactly the
      // new list.
      VPNDB.instance.vpnDao().updateTimeUpdate(newCountryTimeUpdate)
      VPNDB.instance.vpnDao().deleteVPNOfCountry(country.code)
      VPNDB.instance.vpnDao().addVPN(listVPN)

      listener?.invoke(listVPN)
    }
  }

  /**
   * Works like getListVPNOfCountry, with the fixed key "vpnbook" standing in for the country code
   * and its own cache rows.
   */
  private fun getListVPNBook(listener: ((List<VPNObject>) -> Unit)?) {
    cancelListenerVpn()

    val countryTimeUpdate = VPNDB.instance.vpnDao().getTimeUpdateOfCountry("vpnbook")
    if (System.currentTimeMillis() - (countryTimeUpdate?.lastUpdate ?: 0L) < minute15) {
      val listVPNDB = VPNDB.instance.vpnDao().getVPNBook()
      if (listVPNDB.isNotEmpty()) {
        listener?.invoke(listVPNDB)
        return
      }
    }

    requestVPN = ApiService.shared().loadVPNOfCountry("vpnbook") { listVPN ->
      if (self.get() == null) return@loadVPNOfCountry

      if (listVPN == null) {
        listener?.invoke(VPNDB.instance.vpnDao().getVPNBook())
        return@loadVPNOfCountry
      }

      val newCountryTimeUpdate = CountryTimeUpdate()
      newCountryTimeUpdate.countryShort = "vpnbook"
      newCountryTimeUpdate.lastUpdate = System.currentTimeMillis()
      VPNDB.instance.vpnDao().updateTimeUpdate(newCountryTimeUpdate)
      VPNDB.instance.vpnDao().deleteVPNBook()
      VPNDB.instance.vpnDao().addVPN(listVPN)

      listener?.invoke(listVPN)
    }
  }

  /**
   * The profile last handed to openVPN. openNextVPNInList uses its host name to find the server
   * that just failed.
   */
  private var currentVpnProfile: VpnProfile? = null

  /**
   * The profile is registered and saved in ProfileManager before launchVPN checks it and asks for
   * VPN permission.
   */
  internal fun openVPN(profile: VpnProfile) {
    currentVpnProfile = profile
    pm.addProfile(profile)
    pm.saveProfile(this, profile)
    pm.saveProfileList(this)

    showFindingServer()

    launchVPN()
  }

  /**
   * Fetched from ProfileManager on every access rather than cached in a field.
   */
  private val pm: ProfileManager
    get() {
      return ProfileManager.getInstance(this)
    }

  /**
   * Clearing self makes any callback still in flight return early. The requests are also cancelled
   * where possible.
   */
  override fun onDestroy() {
    VpnStatus.removeStateListener(this)

    this.cancelListenerListCountry()
    this.cancelListenerVpn()

    self.clear()
    requestIP?.tryCancel()

    super.onDestroy()
  }

  /**
   * Binds on every resume, paired with the unbind in onPause. The labels are restored from
   * VpnStatus, because the tunnel can outlive the activity.
   */
  override fun onResume() {
    try {
      super.onResume()
      self = WeakReference(this)
      val intent = Intent(this, OpenVPNService::class.java)
      intent.action = OpenVPNService.START_SERVICE
      bindService(intent, connection, Context.BIND_AUTO_CREATE)

      // Connected shows the current IP. Any other active level is treated as still connecting.
      // Both states use the red button that means stop.
      if (VpnStatus.isVPNActive()) {
        if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTED) {
          tvStatus?.text  = "Disconnect"
          tvIP?.text = "Connected - ${VpnStatus.getYourIP()}"
          btnConnect?.setCardBackgroundColor(ResourcesCompat.getColor(resources, R.color.rot, null))
        } else {
          tvIP?.text = "Connecting to VPN Server"
          tvStatus?.text  = "Stop connecting"
          btnConnect?.setCardBackgroundColor(ResourcesCompat.getColor(resources, R.color.rot, null))
        }
      }
    } catch (e: RuntimeException) {
    }
  }

  /**
   * Unbinding clears mService through onServiceDisconnected only if the service itself goes away.
   * Otherwise the field keeps its last binder.
   */
  override fun onPause() {
    super.onPause()
    unbindService(connection)
  }

  private fun onVPNServiceConnected(isConnected: Boolean = true) {}

  /**
   * stopVPN(false) is sent to the bound service, and the idle view is restored even when there is
   * no binding.
   */
  internal fun disconnectVpn() {
    try {
      mService?.stopVPN(false)
    } catch (e: RemoteException) {
      VpnStatus.logException(e)
    }

    resetStartView()
  }

  /**
   * VpnStatus may report from any thread, so all view work is posted to the UI thread.
   */
  override fun updateState(state: String?, logMessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?) {
    Log.d("updateState", "updateState: ${state} ${logMessage} ${level?.name}")
    runOnUiThread {
      if (level == ConnectionStatus.LEVEL_START) {
        isServerDidNotReply = false
      }

      // A successful connection ends the list-driven attempt. The rate prompt appears only when a
      // list was being tried, and clearing the list afterwards keeps later state changes from
      // showing it again.
      if (VpnStatus.isVPNActive() && (level == ConnectionStatus.LEVEL_CONNECTED)) {
        requestIP?.tryCancel()

        progressView.visibility = View.GONE

        progressAnimation.pauseAnimation()

        tvStatus.text  = "Disconnect"

        bgSky.setImageResource(R.drawable.shield_connected)
        tvIP.text = "Connected - ${VpnStatus.getYourIP()}"

        wifi_sign.visibility = View.VISIBLE
        btnConnect.setCardBackgroundColor(ResourcesCompat.getColor(resources, R.color.rot, null))

        enableLoadingAnimation(false)
        enableButtonAnimation(true)

        if (listCurrentVpn != null) {
          showRateApp()
        }

        listCurrentVpn = null
      }

      // While the tunnel is active and not LEVEL_NOTCONNECTED, nothing is switched. Otherwise,
      // unless a switch is already pending, a non-empty list moves on to the next server, and an
      // empty or null list disconnects.
      if (VpnStatus.isVPNActive() && (level != ConnectionStatus.LEVEL_NOTCONNECTED)) {
        if (level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET && !isServerDidNotReply) {
          isServerDidNotReply = true
        }
      } else if (!isWaitingNextVpn) {
        if (listCurrentVpn != null) {
          if (listCurrentVpn?.isNotEmpty() != false) {
            openNextVPNInList()
          } else {
            disconnectVpn()
          }
        } else {
          disconnectVpn()
        }
      }
      // logMessage is read as a retry count. "2" parses to 2 and triggers a switch; "1" or
      // non-numeric text gives 1 or 0, and the attempt is left to retry.
      if ((level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET || level == ConnectionStatus.LEVEL_CONNECT_RETRY)
        && (logMessage?.toIntOrNull() ?: 0) >= 2 && !isWaitingNextVpn && !VpnStatus.isConnected()) {
        if (listCurrentVpn != null) {
          if (listCurrentVpn?.isNotEmpty() != false) {
            openNextVPNInList()
          } else {
            disconnectVpn()
          }
        } else {
          disconnectVpn()
        }
      }

      if (VpnStatus.isVPNActive() && level == ConnectionStatus.LEVEL_CONNECT_RETRY) {
        tvIP.text = "Connection retrying"
      }
    }
  }

  /**
   * Drops the failed server from the in-memory list and from the database, so a cached list will
   * not offer it again within the 15-minute window.
   */
  private fun openNextVPNInList() {
    isWaitingNextVpn = true
    listCurrentVpn = listCurrentVpn?.filter { it.HostName != currentVpnProfile?.mHostName }
    currentVpnProfile?.mHostName?.let { VPNDB.instance.vpnDao().deleteVPN(it) }
    if ((listCurrentVpn?.size ?: 0) > 0) {
      try {
        // The running attempt is stopped before the import, so the import callback starts the next
        // profile on a stopped service.
        mService?.stopVPN(true)
      } catch (e: RemoteException) {}

      // The stop is done before the import, so the import callback starts the next profile on a
      // stopped service. A server whose import yields null is dropped as well, and the one after
      // it is tried.
      listCurrentVpn?.get(0)?.importToVpnProfile {
        if (it == null) {
          listCurrentVpn = listCurrentVpn?.drop(1)
          openNextVPNInList()
          return@importToVpnProfile
        }

        openVPN(it)

        isWaitingNextVpn = false
      }
    } else if (!isRandomCountry) {
      isWaitingNextVpn = false
      showNotice(this, "Sorry, we can't connect any VPN server of country now.")
      this.disconnectVpn()
    } else {
      val listCountry = listOf(
        Country("Japan", "JP"),
        Country("Korea Republic of", "KR")
      )

      if (listCountry.isEmpty()) {
        disconnectVpn()
        return
      }

      // Same index choice as in connectRandom: time % 2 selects between the two built-in
      // countries, and that country's list is fetched again.
      val random = System.currentTimeMillis() % 2
      val randomCountry = listCountry[if (listCountry.size > random) random.toInt() else (System.currentTimeMillis() % listCountry.size).toInt()]

      runVpnOfCountry(randomCountry)
    }
  }

  /**
   * Returns every view to the idle "GO" state and refreshes the displayed public IP.
   */
  internal fun resetStartView() {
    bgSky.setImageResource(R.drawable.shield)

    progressView.visibility = View.GONE
    progressAnimation.pauseAnimation()

    tvStatus.text = "GO"
    tvIP.text = ""

    enableLoadingAnimation(false)
    enableButtonAnimation(true)

    btnConnect.setCardBackgroundColor(ResourcesCompat.getColor(resources, R.color.accent, null))

    wifi_sign.visibility = View.GONE

    reloadCurrentIp()
  }

  /**
   * Builds "country - query" from the JSON response, for example "Japan - " followed by the
   * address. The text is shown only while no VPN is active, so it never overwrites the connected
   * label.
   */
  private fun reloadCurrentIp() {
    requestIP = "http://ip-api.com/json".httpGet().responseString { _, _, result ->
      val (data, _) = result
      // A failed request leaves data null, and the label keeps its previous text.
      if (data == null) return@responseString

      try {
        val jsObjectMain = JSONObject(data)

        var country = ""

        if (jsObjectMain.has("country")) {
          country += jsObjectMain.getString("country")
        }

        if (jsObjectMain.has("query")) {
          country += " - ${jsObjectMain.getString("query")}"
        }

        if (!VpnStatus.isVPNActive()) {
          tvIP.visibility = View.VISIBLE
          tvIP.text = country
        }
      } catch (e: JSONException) {
        e.printStackTrace()
      }
    }
  }

  override fun setConnectedVPN(uuid: String?) {}

  /**
   * VIP users get the icon, which opens the dialog for the current SKU. Everyone else gets the
   * upgrade button.
   */
  override fun vipUpdated() {
    if (isVipUser()) {
      btnVip.visibility = View.GONE

      icVip.visibility = View.VISIBLE
      icVip.setOnClickListener {
        vipSku?.let {
          VipUserDialog.getInstance(true, it, VipUpdatedNoOpAction).show(supportFragmentManager, "VipUserDialog")
        }
      }
    } else {
      btnVip.visibility = View.VISIBLE

      icVip.visibility = View.GONE

      btnVip.setOnClickListener(VipUpgradeClickListener(this))
    }
  }

  /**
   * checkProfile returns a string resource id, and no_error_found means the profile is usable. A
   * null profile returns silently, and any other id opens the config error dialog.
   */
  private fun launchVPN() {
    val vpnok = currentVpnProfile?.checkProfile(this)
    if (vpnok != R.string.no_error_found) {
      if (vpnok != null) {
        showConfigErrorDialog(vpnok)
      }
      return
    }

    try {
      // prepare returns an intent only when the user must grant VPN permission. Null means
      // permission is already held, so the result handler is called directly with RESULT_OK.
      val intent = VpnService.prepare(this)
      val prefs = Preferences.getDefaultSharedPreferences(this)
      val useCM9Fix = prefs.getBoolean("useCM9Fix", false)
      val loadTunModule = prefs.getBoolean("loadTunModule", false)
      // Both root workarounds are read from the shared OpenVPN preferences and run through su
      // before the tunnel starts.
      if (loadTunModule)
        executeSUcmd("insmod /system/lib/modules/tun.ko")

      if (useCM9Fix && !mCmfixed) {
        executeSUcmd("chown system /dev/tun")
      }

      if (intent != null) {
        VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
          ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT)
        try {
          startActivityForResult(intent, START_VPN_PROFILE)
        } catch (ane: ActivityNotFoundException) {
          VpnStatus.logError(R.string.no_vpn_support_image)
        }

      } else {
        onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null)
      }
    } catch (e: Exception) {
      // Proceed as if the permission was already granted
      onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null)
    }
  }
  /**
   * Waits for su to exit. Exit code 0 sets mCmfixed whatever the command was, so a successful
   * insmod also makes launchVPN skip the chown.
   */
  private fun executeSUcmd(command: String) {
    try {
      val ret = ProcessBuilder("su",
        "-c",
        command).start().waitFor()
      if (ret == 0) {
        mCmfixed = true
      }
    } catch (e: InterruptedException) {
      VpnStatus.logException("SU command", e)
    } catch (e: IOException) {
      VpnStatus.logException("SU command", e)
    }

  }

  /**
   * Every way of closing the dialog finishes the activity: OK, cancel, and on API 22 and above,
   * dismiss.
   */
  private fun showConfigErrorDialog(vpnok: Int) {
    val d = AlertDialog.Builder(this)
    d.setTitle(R.string.config_error_found)
    d.setMessage(vpnok)
    d.setPositiveButton(android.R.string.ok) { _, _ -> finish() }
    d.setOnCancelListener { finish() }
    if (Build.VERSION.SDK_INT >= 22) {
      d.setOnDismissListener { finish() }
    }
    d.show()
  }

  /**
   * Switches the view to the searching state, whose red button means stop.
   */
  internal fun showFindingServer() {
    progressView.visibility = View.VISIBLE
    progressAnimation.playAnimation()

    tvIP.text = "Finding server"
    tvStatus.text = "Stop finding"
    btnConnect.setCardBackgroundColor(ResourcesCompat.getColor(resources, R.color.rot, null))
    enableLoadingAnimation()
    enableButtonAnimation(false)
  }

  /**
   * Three request codes are handled: disconnect, country selection and VPN permission. Only the
   * first two return early.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    if (requestCode == DISCONNECT_CODE) {
      if (resultCode == Activity.RESULT_OK && !isShowFullAds) {
        // The 500 ms delay posts the interstitial after the returning screen has settled.
        // isShowFullAds keeps it to one showing.
        btnConnect?.postDelayed({
          if (isInterstitialLoaded(true)) {
            showInterstitialAd()
            isShowFullAds = true
          }
        }, 500)
      }

      return
    }

    if (requestCode == START_SELECT_COUNTRY) {
      if (resultCode == Activity.RESULT_OK) {
        // The chosen country is handled by ActivityResultTask on the UI thread.
        runOnUiThread(ActivityResultTask(this, data))
      }

      return
    }

    when (requestCode) {
      START_VPN_PROFILE -> if (resultCode == Activity.RESULT_OK) {
        // A null profile makes the ?. call yield null, which also differs from 0 and takes the
        // password-state branch.
        if (currentVpnProfile?.needUserPWInput(mTransientCertOrPCKS12PW, mTransientAuthPW) != 0) {
          VpnStatus.updateStateString("USER_VPN_PASSWORD", "", R.string.state_user_vpn_password,
            ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT)
        } else {
          // The profile is marked as recently used before OpenVPN is started with it.
          ProfileManager.updateLRU(this, currentVpnProfile)
          VPNLaunchHelper.startOpenVpn(currentVpnProfile, baseContext)
        }
      } else if (resultCode == Activity.RESULT_CANCELED) {

        VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled,
          ConnectionStatus.LEVEL_NOTCONNECTED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          VpnStatus.logError(R.string.nought_alwayson_warning)
        }
      }
    }
  }

  /**
   * Opens the IP lookup page in a browser, with a toast when no app can handle the link.
   */
  private fun whatYourIp() {
    val uri = Uri.parse("https://www.whatismyip.com/")
    val intent = Intent(Intent.ACTION_VIEW, uri)
    try {
      startActivity(intent)
    } catch (e: ActivityNotFoundException) {
      val toast = Toast.makeText(this, "unable to find your IP", Toast.LENGTH_SHORT)
      toast.show()
    }
  }

  /**
   * A device without a market app gets a toast instead of a crash.
   */
  private fun launchMarket() {
    val uri = Uri.parse("market://details?id=$packageName")
    val intent = Intent(Intent.ACTION_VIEW, uri)
    try {
      startActivity(intent)
    } catch (e: ActivityNotFoundException) {
      val toast = Toast.makeText(this, "unable to find market app", Toast.LENGTH_SHORT)
      toast.show()
    }
  }

  /**
   * ACTION_SENDTO with a mailto: URI limits the chooser to email apps. The intent is started only
   * if some activity resolves it.
   */
  private fun composeEmail(subject: String) {
    val intent = Intent(Intent.ACTION_SENDTO)     // it's not ACTION_SEND
    intent.data = Uri.parse("mailto:")
    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))

    intent.putExtra(Intent.EXTRA_SUBJECT, subject)

    if (intent.resolveActivity(packageManager) != null) {
      startActivity(intent)
    }
  }

  private fun shareApp() {
    val sharingIntent = Intent(Intent.ACTION_SEND)
    sharingIntent.type = "text/plain"
    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing App")
    sharingIntent.putExtra(Intent.EXTRA_TEXT,
      "https://play.google.com/store/apps/details?id=${packageName}")
    startActivity(Intent.createChooser(sharingIntent, "Share URL"))
  }

  /**
   * Skipped once the app is marked rated. The positive action also clears isShowRate, and the
   * other two buttons use shared action objects.
   */
  private fun showRateApp() {
    if (PreferencesHelper.shared.getBooleanValue("isRated")) {
      return
    }

    showConfirm(this,
      "If you love our App, please take a moment to rate it. It won't take more than a minute (Only once time). Thank for your support!",
      getString(R.string.app_name),
      "Rate",
      { dialog ->
        launchMarket()
        PreferencesHelper.shared.putValue("isRated", true)
        PreferencesHelper.shared.putValue("isShowRate", false)

        dialog.dismiss()
      },
      "Close",
      RateNotNowAction,
      "Never",
      RateRatedAction)
  }

  /**
   * Each read builds a new lambda. After an interstitial closes, the next one is loaded, so one is
   * ready for the next disconnect.
   */
  val interAdsListener: (AdsStatus) -> Unit
    get() = {
      if (it == AdsStatus.CLOSED) {
        super.loadInterstitialAd()
      }
    }

  companion object {
    /**
     * The three request codes are told apart in onActivityResult.
     */
    const val DISCONNECT_CODE = 157
    /**
     * 15 minutes: 15 * 60 * 1000 = 900000 ms. Every cache check in this class compares elapsed
     * milliseconds against it.
     */
    val minute15 = 15 * 60 * 1000L
    val START_VPN_PROFILE = 70
    val START_SELECT_COUNTRY = 12
    /**
     * Companion lists stay shared across activity instances, and onCreate reshuffles them on each
     * creation.
     */
    var listServer = arrayListOf<String>()
    var listServerFirebase = arrayListOf<String>()
    /**
     * Stays in use until onCreate finds a saved list and replaces it with a random entry.
     */
    var serverUrl: String = "7B4DE797EA56C9740A918B19B563BC474F2F376BB8ED215C69837FB9F9E53BC3".decryptMsg()
    var serverFirebase: String = "AB57FDDD0EB8D7840223256D04DD9297F187965550A48673D070B64777635A3CA6752ECA81B504DFC8A31094D2CBA76AF6A61C054F8979EFF069847483B72D5F5F8EA604D43D05109F6E65E4960A4C74".decryptMsg()
    var isUsingFirebase = true
  }
}

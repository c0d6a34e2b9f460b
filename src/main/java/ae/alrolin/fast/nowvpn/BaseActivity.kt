package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.helper.Config

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

/**
 * Shared VIP (billing) and interstitial handling. Billing answers arrive as posted callbacks, so
 * vipUpdated() always runs after the subclass has finished onCreate and set its content view.
 */
abstract class BaseActivity : AppCompatActivity(), PurchasesUpdatedListener {
    enum class AdsStatus { LOADED, FAILED, OPENED, CLOSED }

    var vipSku: SkuDetails? = null
    private var isVip = false
    private var billingClient: BillingClient? = null
    private var interstitialAd: InterstitialAd? = null
    private var adsListener: ((AdsStatus) -> Unit)? = null

    open fun getNeedCheckVipUser(): Boolean = false

    open fun vipUpdated() {}

    fun isVipUser(): Boolean = isVip

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (getNeedCheckVipUser()) {
            connectBilling()
        }
    }

    override fun onDestroy() {
        billingClient?.endConnection()
        billingClient = null
        interstitialAd?.adListener = null
        adsListener = null
        super.onDestroy()
    }

    private fun connectBilling() {
        val client = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()
        billingClient = client
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    notifyVipUpdated()
                    return
                }
                checkVipPurchase(client)
                queryVipSku(client)
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun checkVipPurchase(client: BillingClient) {
        val result = client.queryPurchases(VIP_SKU_TYPE)
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            isVip = hasVipPurchase(result.purchasesList)
        }
    }

    // vipUpdated() runs once the product is known, whether or not the query found it.
    private fun queryVipSku(client: BillingClient) {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(VIP_SKU_ID))
            .setType(VIP_SKU_TYPE)
            .build()
        client.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                vipSku = skuDetailsList?.firstOrNull { it.sku == VIP_SKU_ID }
            }
            notifyVipUpdated()
        }
    }

    private fun hasVipPurchase(purchases: List<Purchase>?): Boolean {
        return purchases?.any { it.sku == VIP_SKU_ID && it.purchaseState == Purchase.PurchaseState.PURCHASED } == true
    }

    private fun notifyVipUpdated() {
        runOnUiThread {
            if (!isDestroyed) {
                vipUpdated()
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && hasVipPurchase(purchases)) {
            isVip = true
            notifyVipUpdated()
        }
    }

    fun upgradeVip() {
        val sku = vipSku ?: return
        val client = billingClient ?: return
        client.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(sku).build())
    }

    fun adRequestBuild(): AdRequest = AdRequest.Builder().build()

    fun setupInterAds() {
        val ad = InterstitialAd(this)
        ad.adUnitId = Config.ADS_INTER_ID
        ad.adListener = object : AdListener() {
            override fun onAdLoaded() {
                adsListener?.invoke(AdsStatus.LOADED)
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                adsListener?.invoke(AdsStatus.FAILED)
            }

            override fun onAdOpened() {
                adsListener?.invoke(AdsStatus.OPENED)
            }

            override fun onAdClosed() {
                adsListener?.invoke(AdsStatus.CLOSED)
            }
        }
        interstitialAd = ad
    }

    open fun loadInterstitialAd() {
        val ad = interstitialAd ?: return
        if (!ad.isLoaded) {
            ad.loadAd(adRequestBuild())
        }
    }

    fun isInterstitialLoaded(isShow: Boolean): Boolean = isShow && interstitialAd?.isLoaded == true

    fun showInterstitialAd() {
        interstitialAd?.takeIf { it.isLoaded }?.show()
    }

    fun setAdsListener(listener: (AdsStatus) -> Unit) {
        adsListener = listener
    }

    companion object {
        const val VIP_SKU_ID = "nowvpn_vip"
        const val VIP_SKU_TYPE = BillingClient.SkuType.SUBS
    }
}

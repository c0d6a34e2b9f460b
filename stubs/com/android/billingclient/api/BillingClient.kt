// Stand-in for Play Billing 3's BillingClient (Play Billing is not rebuilt). It answers from its
// own catalogue of one VIP product and is unpaid: no purchases, and a started purchase ends as
// cancelled by the user. Only a test's own call may add owned products, through purchasedForTest.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import java.util.Collections

class BillingClient private constructor(private val purchasesListener: PurchasesUpdatedListener) {
    @Volatile
    private var connected = false

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * This stub builds without it; the real build() throws unless pending purchases are
         * enabled.
         */
        fun enablePendingPurchases(): Builder = this

        fun build(): BillingClient {
            val purchasesListener = requireNotNull(listener) { "Please provide a valid listener for purchases updates." }
            return BillingClient(purchasesListener)
        }
    }

    fun startConnection(listener: BillingClientStateListener) {
        connected = true
        post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        connected = false
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val found = CATALOGUE.filter { it.type == params.skuType && it.sku in params.skusList }
        post { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), found) }
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        if (!connected) {
            return Purchase.PurchasesResult(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null)
        }
        val owned = synchronized(purchasedForTest) { purchasedForTest.toSet() }
        val purchases = CATALOGUE.filter { it.type == skuType && it.sku in owned }.map { Purchase(it.sku) }
        return Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), purchases)
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!connected) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        post { purchasesListener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            if (connected) action()
        }
    }

    companion object {
        private const val VIP_PRODUCT_ID = "nowvpn_vip"

        private val CATALOGUE = listOf(SkuDetails(VIP_PRODUCT_ID, SkuType.SUBS, "\$2.99", "VIP"))

        /** Test hook: product ids the user owns. Only tests write it; the stand-in only reads it. */
        @JvmField
        val purchasedForTest: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())

        /**
         * The context is ignored here; the real builder requires it.
         */
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }
}

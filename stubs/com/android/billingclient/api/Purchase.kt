// Stand-in for Play Billing's Purchase (Play Billing is not rebuilt): an owned product.
package com.android.billingclient.api

class Purchase(val sku: String) {
    /**
     * Always PURCHASED here; real purchases can also be PENDING.
     */
    val purchaseState: Int = PurchaseState.PURCHASED

    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?) {
        val responseCode: Int
            get() = billingResult.responseCode
    }
}

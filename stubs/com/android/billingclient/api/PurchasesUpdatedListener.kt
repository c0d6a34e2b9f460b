// Stand-in for Play Billing's PurchasesUpdatedListener (Play Billing is not rebuilt).
package com.android.billingclient.api

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

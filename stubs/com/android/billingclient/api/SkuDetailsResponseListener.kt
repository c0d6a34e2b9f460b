// Stand-in for Play Billing's SkuDetailsResponseListener (Play Billing is not rebuilt).
package com.android.billingclient.api

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

// Stand-in for Play Billing's BillingClientStateListener (Play Billing is not rebuilt).
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

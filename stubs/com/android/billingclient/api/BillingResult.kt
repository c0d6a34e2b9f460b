// Stand-in for Play Billing's BillingResult (Play Billing is not rebuilt).
package com.android.billingclient.api

/**
 * Carries no debug message, unlike the real BillingResult.
 */
class BillingResult(val responseCode: Int)

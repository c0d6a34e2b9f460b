// Stand-in for Play Billing's SkuDetails (Play Billing is not rebuilt): one product of the
// stand-in catalogue.
package com.android.billingclient.api

class SkuDetails(val sku: String, val type: String, val price: String, val title: String)

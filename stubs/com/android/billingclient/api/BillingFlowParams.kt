// Stand-in for Play Billing's BillingFlowParams (Play Billing is not rebuilt).
package com.android.billingclient.api

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder {
            this.skuDetails = skuDetails
            return this
        }

        fun build(): BillingFlowParams {
            val details = requireNotNull(skuDetails) { "SkuDetails must be set" }
            return BillingFlowParams(details)
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

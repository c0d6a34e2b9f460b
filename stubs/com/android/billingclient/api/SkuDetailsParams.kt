// Stand-in for Play Billing's SkuDetailsParams (Play Billing is not rebuilt).
package com.android.billingclient.api

class SkuDetailsParams private constructor(val skuType: String, val skusList: List<String>) {
    class Builder internal constructor() {
        private var skuType: String? = null
        /**
         * An unset list stays empty here; Play Billing's build() rejects a missing SKU list.
         */
        private var skusList: List<String> = emptyList()

        fun setSkusList(skusList: List<String>): Builder {
            this.skusList = ArrayList(skusList)
            return this
        }

        fun setType(type: String): Builder {
            skuType = type
            return this
        }

        fun build(): SkuDetailsParams {
            val type = requireNotNull(skuType) { "SKU type must be set" }
            return SkuDetailsParams(type, skusList)
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

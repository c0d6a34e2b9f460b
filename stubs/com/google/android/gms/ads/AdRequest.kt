// Stand-in for Google Mobile Ads' AdRequest (ad services are not rebuilt): carries no targeting.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

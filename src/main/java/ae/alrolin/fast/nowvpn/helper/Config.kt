/*
 * Holds constants: analytics event names in Key, and ad and app identifiers in the companion. The
 * encoded identifiers pass through decryptMsg when the companion initializes, so a decoding error
 * surfaces on first access to any companion value.
 */
package ae.alrolin.fast.nowvpn.helper

import vn.zenity.football.manager.encrypt.decryptMsg

interface Config {
    interface Key {
        companion object {
            //Analytic
            const val FBADS_CLICK = "FbAdsClicked"
            const val ADMOB_ADS = "Admob"
            const val ADMOB_FULL = "AdmobFULL"
            const val FAN_FULL_LOAD = "FANFull"
        }
    }
    companion object
    {
        // Each decoded value is computed once and then reused as a plain string.
        val ADS_APP_ID: String = "F252552BBAD5C765B2002EED1BC5D2DE933EA7AB0E10E2696AEC151343341FB08F6C44474146BC3BE2086767CE816682".decryptMsg()
        val ADS_BANNER_ID: String = "F252552BBAD5C765B2002EED1BC5D2DEAD0023367A599B69B6930EC5DA811BD0E808039CB308120CBCBB9D7096A8BBED".decryptMsg()
        val ADS_INTER_ID: String = "F252552BBAD5C765B2002EED1BC5D2DE469D13D46427D1487220919D6B65BA9B919DB326DF7D17C6A5F8AFAB5D70BDF4".decryptMsg()

        val ADS_FB_BANNER_ID: String = "D87BB4D4839D50C8B97EC085327B649D170C5CFD729C48A42BE6603F0BF8AF7052E9071FE6365C995023B54A80F95C8F".decryptMsg()
        val ADS_FB_FULL_ID: String = "D87BB4D4839D50C8B97EC085327B649D0894B1862C8789960D424B706CBD6A00DE6D51D7C2B71C2876499A796B792234".decryptMsg()

        val NUMBER_FINISH_APP: String = "numberFinishApp"
        val STARTAPP_ID: String = "YOUR_STARTAPP_ID"
    }

}

/*
 * Opens the country list with START_SELECT_COUNTRY. When full ads have not been shown yet and an
 * interstitial is loaded, the ad is shown first and the list opens once it closes.
 */
package ae.alrolin.fast.nowvpn

import android.view.View
import androidx.cardview.widget.CardView
import de.blinkt.openvpn.R
import org.jetbrains.anko.startActivityForResult

class ListCountryClickListener(private val activity: HomeActivity): View.OnClickListener {
    override fun onClick(v: View?) {
        // check ads full screen
        if (!activity.isShowFullAds) {
            // Inside this branch isShowFullAds is false, so the argument is always true.
            if (activity.isInterstitialLoaded(!activity.isShowFullAds)) {
                activity.setAdsListener {
                    if (it == BaseActivity.AdsStatus.CLOSED) {
                        activity.findViewById<CardView>(R.id.btnConnect)
                            .postDelayed({
                                // The list opens 10 ms after the ad closes.
                                activity.startActivityForResult<ListCountryActivity>(HomeActivity.START_SELECT_COUNTRY)
                            },10)
                        activity.isShowFullAds = true
                    }
                }
                activity.showInterstitialAd()
                return
            }
        }
        activity.startActivityForResult<ListCountryActivity>(HomeActivity.START_SELECT_COUNTRY)
    }
}

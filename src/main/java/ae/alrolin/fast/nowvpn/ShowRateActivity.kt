/*
 * Shows a rating dialog as soon as the activity is created, and the activity closes once any of
 * the three buttons is pressed. Every button sets "isShowRate" to false. Rate and Never also set
 * "isRated" to true, and Rate first opens this package's market page.
 */
package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.helper.showConfirm

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import de.blinkt.openvpn.R
import de.blinkt.openvpn.activities.BaseActivity

import vn.vietsens.elife.erpstore.manager.local.PreferencesHelper

class ShowRateActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showRateApp()
    }

    private fun showRateApp() {
        showConfirm(
            this,
            "If you love our App, please take a moment to rate it. It won't take more than a minute. Thank for your support!",
            getString(R.string.app_name),
            "Rate",
            {
                launchMarket()
                PreferencesHelper.shared.putValue("isRated", true)
                PreferencesHelper.shared.putValue("isShowRate", false)
                it.dismiss()
                // The activity's own onBackPressed does nothing, so the superclass version is
                // called directly to close it.
                super@ShowRateActivity.onBackPressed()
            },
            "Close",
            {
                PreferencesHelper.shared.putValue("isShowRate", false)
                it.dismiss()
                super@ShowRateActivity.onBackPressed()
            },
            "Never",
            {
                PreferencesHelper.shared.putValue("isRated", true)
                PreferencesHelper.shared.putValue("isShowRate", false)
                it.dismiss()
                super@ShowRateActivity.onBackPressed()
            }
        )
    }

    private fun launchMarket() {
        val uri: Uri = Uri.parse("market://details?id=$packageName")
        val myAppLinkToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            // If no app handles the market URI, the exception is swallowed and the Rate handler
            // still writes its preferences.
            startActivity(myAppLinkToMarket)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * Back presses on the activity are ignored, so it closes only through the dialog buttons.
     */
    override fun onBackPressed() { }
}

/*
 * Handles a result intent by stopping any current VPN, showing the finding state, then after one
 * second choosing what to connect to. A "vpnbook" code starts the VPNBook path. A code found in
 * the local database updates the location label and flag, then starts that country. Anything else
 * resets the start view.
 */
package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.database.VPNDB
import android.content.Intent
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import de.blinkt.openvpn.R
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale

class ActivityResultTask(private val activity: HomeActivity, private val data: Intent?): Runnable {
    override fun run() {
        with(activity) {
            disconnectVpn()
            showFindingServer()

            // Posting on the status view runs the block on the main thread, after disconnectVpn
            // has had a second to act.
            findViewById<AppCompatTextView>(R.id.tvStatus).postDelayed({
                showFindingServer()
                isRandomCountry = false

                if (data != null) {
                    val code = data.getStringExtra("code")

                    if (code != null) {
                        // This is checked before the database lookup, so "vpnbook" never reaches
                        // getCountryByCode.
                        if (code == "vpnbook") {
                            runVpnOfVPNBook()
                            return@postDelayed
                        }

                        val country = VPNDB.getInstance().vpnDao().getCountryByCode(code)

                        if (country != null) {
                            val view = findViewById<AppCompatTextView>(R.id.tvLocation)
                            view?.text = country.name

                            // The flag URL fills the imageCountryFile format with the lower-cased
                            // code. country.code!! throws if the stored row has no code.
                            Glide.with(this)
                                .load(String.format(Locale.ENGLISH, ListCountryActivity.imageCountryFile, country.code!!.toLowerCase()))
                                .into(findViewById<CircleImageView>(R.id.ivFlag))
                            showFindingServer()
                            runVpnOfCountry(country)
                            return@postDelayed
                        }
                    }
                }

                // Reached when data is null, has no "code" extra, or the code matches no country.
                resetStartView()
            }, 1000)
        }
    }
}

/*
 * Shows the privacy policy page in a WebView under a toolbar whose close icon finishes the
 * activity.
 */
package ae.alrolin.fast.nowvpn

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import de.blinkt.openvpn.R

class PolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)
        title = "Privacy Policy"
        findViewById<Toolbar>(R.id.toolbar).title = "Privacy Policy"
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(ae.alrolin.fast.nowvpn.helper.getColor(R.color.white))
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_close_white_24dp)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        // JavaScript is enabled before loadUrl so that the page's scripts run on the first load.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).loadUrl("https://app-policy.example/policy.html")
    }
}

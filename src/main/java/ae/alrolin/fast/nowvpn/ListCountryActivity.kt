/*
 * Shows a list of countries and hands the chosen country code back to the calling activity as the
 * "code" extra of an OK result. onCreate sets up the toolbar and an empty adapter, then asks
 * getListCountry for data. That method reuses the country table in VPNDB while it is fresh, or
 * fetches it through ApiService and rewrites the table. The callback then rereads VPNDB into
 * listCountry and refreshes the adapter. onDestroy cancels requestCountry and clears the weak self
 * reference, so late callbacks can tell the activity is gone.
 */
package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.api.ApiService
import ae.alrolin.fast.nowvpn.database.VPNDB
import ae.alrolin.fast.nowvpn.helper.inflate
import ae.alrolin.fast.nowvpn.helper.showNotice
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.FBConfig

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.requests.tryCancel

import de.blinkt.openvpn.R

import de.hdodenhof.circleimageview.CircleImageView

import java.lang.ref.WeakReference
import java.util.Locale

class ListCountryActivity : AppCompatActivity() {
    /**
     * Cleared in onDestroy, so a null get() inside the async callbacks means the activity has been
     * destroyed.
     */
    var self = WeakReference(this)
    var listCountry: List<Country> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_country)
        title = "List Country"
        findViewById<Toolbar>(R.id.toolbar).title = "List Country"
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(ae.alrolin.fast.nowvpn.helper.getColor(R.color.white))
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_close_white_24dp)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView)?.adapter = Adapter()

        // Whenever this callback runs, the loading animation is removed. On failure listCountry
        // stays empty, so the adapter reports no rows.
        getListCountry { success ->
            if (self?.get() == null) {
                removeLoading()
                return@getListCountry
            }
            if (success) {
                self?.get()?.listCountry = VPNDB.instance.vpnDao().getListCountry()
                self?.get()?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()
            } else {
                showNotice(this, "Can't load list country, please try later.")
            }

            removeLoading()
        }
    }


    /**
     * After the view is removed from rootView, findViewById returns null, so a second call skips
     * every step.
     */
    private fun removeLoading() {
        findViewById<LottieAnimationView>(R.id.animation)?.visibility = View.GONE
        findViewById<LottieAnimationView>(R.id.animation)?.cancelAnimation()
        findViewById<LottieAnimationView>(R.id.animation)?.let {
            findViewById<ConstraintLayout>(R.id.rootView)?.removeView(it)
        }
    }

    private var isHasVpnBook = false

    /**
     * With no stored FBConfig the last update counts as 0, so the elapsed time is the whole epoch
     * time and a fetch follows.
     */
    private fun getListCountry(listener: ((success: Boolean) -> Unit)? = null) {
        // Cancelling the earlier request keeps two responses from both rewriting the country
        // table.
        requestCountry?.tryCancel()
        var fbConfig = VPNDB.instance.vpnDao().getFBConfig()

        val timeSinceLastUpdateCountry = System.currentTimeMillis() - (fbConfig?.lastUpdateCountry ?: 0L)
        // A list updated within the last 15 minutes is reused without a network call and reported
        // as success.
        if (timeSinceLastUpdateCountry < HomeActivity.minute15) {
            listener?.invoke(true)
            return
        }

        requestCountry = ApiService.shared().loadCountries { countries ->
            if (self?.get() == null) {
                // The listener is not invoked here, so onCreate's callback never runs after
                // destruction.
                return@loadCountries
            }
            if (countries == null) {
                listener?.invoke(false)
            } else {
                // The table is cleared before inserting, so countries the server no longer returns
                // disappear. The timestamp is saved only after a successful load, so a failed load
                // is retried on the next call.
                VPNDB.instance.vpnDao().deleteAllCountry()
                VPNDB.instance.vpnDao().addCountry(countries)

                if (fbConfig == null) {
                    fbConfig = FBConfig()
                }
                fbConfig?.lastUpdateCountry = System.currentTimeMillis()
                fbConfig?.let {
                    VPNDB.instance.vpnDao().updateFBConfig(it)
                }

                listener?.invoke(true)
            }
        }
    }

    /**
     * When isHasVpnBook is true, position 0 is an extra row returning the code "vpnbook" and
     * country rows shift down by one. For example, with 3 countries the count is 4 and position 2
     * shows listCountry[1].
     */
    inner class Adapter : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = parent.inflate(R.layout.item_country)
            return Holder(v)
        }

        override fun getItemCount(): Int {
            // An empty list yields 0 rows even when the extra row is enabled.
            if (listCountry.isEmpty()) return 0
            return listCountry.size + if (isHasVpnBook) 1 else 0
        }


        override fun onBindViewHolder(holder: Holder, position: Int) {
            if (listCountry.isEmpty()) return
            if (holder.itemView.findViewById<CircleImageView>(R.id.iv_country) == null) return

            val vpnBookOffset = if (isHasVpnBook) 1 else 0

            if (isHasVpnBook && position == 0) {
                holder.itemView.setOnClickListener {
                    val data = Intent()
                    data.putExtra("code", "vpnbook")
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }
                return
            }

            holder.itemView.setOnClickListener {
                val data = Intent()
                // The result code is upper-cased, while the flag lookup below uses the lower-cased
                // code.
                data.putExtra("code", listCountry[position - vpnBookOffset].code.toUpperCase())
                setResult(Activity.RESULT_OK, data)
                finish()
            }
            // Clearing the image first keeps a recycled row from showing its previous flag while
            // Glide loads. For example, code "US" loads flags/us.png from the app assets.
            holder.itemView.findViewById<CircleImageView>(R.id.iv_country)?.setImageResource(0)
            Glide.with(this@ListCountryActivity)
                .load(String.format(Locale.ENGLISH, imageCountryFile, listCountry[position - vpnBookOffset].code.toLowerCase()))
                .into(holder.itemView.findViewById<CircleImageView>(R.id.iv_country))
            holder.itemView.findViewById<AppCompatTextView>(R.id.tv_country)?.isAllCaps = true
            holder.itemView.findViewById<AppCompatTextView>(R.id.tv_country)?.text = listCountry[position - vpnBookOffset].name
        }

    }

    inner class Holder(v: View) : RecyclerView.ViewHolder(v)

    override fun onDestroy() {
        /**
         * Cancelling and clearing self makes any response still in flight return early.
         */
        requestCountry?.tryCancel()
        self?.clear()
        super.onDestroy()
    }

    private var failedLoadAdCount = 0

    private var requestCountry: Request? = null

    companion object {
        const val imageCountryFile = "file:///android_asset/flags/%s.png"
    }
}

/*
 * Lets the user pick which launcher apps go into the stored disallowed set. onCreate starts
 * LoadApps, which reads the saved list into listAppDisallow and builds the app list off the main
 * thread. Its onPostExecute then fills mPackages and mFilteredData and refreshes the adapter. Rows
 * show mFilteredData and toggle entries in listAppDisallow by package name, ItemFilter narrows
 * mFilteredData from the search box, and onDestroy writes listAppDisallow back. mPackages stays
 * empty until loading ends, and both the adapter and onDestroy read that as nothing loaded yet.
 */
package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.database.VPNDB
import ae.alrolin.fast.nowvpn.helper.LogUtils
import ae.alrolin.fast.nowvpn.helper.inflate
import ae.alrolin.fast.nowvpn.model.AppPackage

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Filter

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.blinkt.openvpn.R

import kotlinx.android.synthetic.main.activity_list_country.*
import kotlinx.android.synthetic.main.item_app_package.view.*

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Locale

class DisallowAppActivity : AppCompatActivity() {

    /**
     * Weak reference to this activity, cleared in onDestroy before the superclass call.
     */
    var self = WeakReference(this)

    /**
     * Every launcher app that holds INTERNET, sorted by label. It stays empty until LoadApps
     * finishes, which the adapter and onDestroy use as the loaded flag.
     */
    private val mPackages = ArrayList<AppPackage>()

    private val mFilter = ItemFilter()
    /**
     * Rows currently shown, and adapter positions index into it. It starts as a copy of mPackages
     * and is replaced by each filter result.
     */
    val mFilteredData = ArrayList<AppPackage>()

    private lateinit var mPm: PackageManager
    /**
     * Packages marked disallowed, matched only by packageName. LoadApps replaces it with the
     * stored list, and row clicks then edit it in place.
     */
    var listAppDisallow: List<AppPackage> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_country)
        mPm = packageManager
        setSupportActionBar(toolbar)
        setTitle("Disallow Apps")
        toolbar.title = "Disallow Apps"
        toolbar.setTitleTextColor(ae.alrolin.fast.nowvpn.helper.getColor(R.color.white))
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.adapter = Adapter()
        // Loading starts after the adapter is attached, so the list shows no rows until
        // onPostExecute fills the data.
        LoadApps().execute()
    }

    /**
     * Once the apps are shown, the whole disallowed set is rewritten on destroy: all stored rows
     * are removed, then the current list is inserted, so an empty list clears the store. Before
     * that nothing could be changed, so the stored set is kept.
     */
    override fun onDestroy() {
        if (mPackages.isNotEmpty()) {
            VPNDB.getInstance().vpnDao().removeAllDisallow()
            VPNDB.getInstance().vpnDao().insertListAppDisallow(listAppDisallow)
        }
        self.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.allowed_apps, menu)

        val searchView = menu.findItem(R.id.app_search_widget).actionView as SearchView
        val txt = searchView.findViewById<EditText>(R.id.search_src_text)
        txt?.setTextColor(ae.alrolin.fast.nowvpn.helper.getColor(R.color.white))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(query: String): Boolean {
                // Every change refilters from the full mPackages, so deleting characters widens
                // the result again.
                mFilter.filter(query)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                mFilter.filter(query)
                return true
            }
        })
        searchView.setOnCloseListener {
            // An empty query matches every app, because every string contains the empty string, so
            // the full list comes back. Returning false leaves the default close handling in
            // place.
            mFilter.filter("")
            false
        }
        return super.onCreateOptionsMenu(menu)
    }

    inner class Adapter : RecyclerView.Adapter<Holder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // The loading layout is picked only while mPackages is empty, but getItemCount returns
            // zero then, so bound rows come from item_app_package.
            return if (mPackages.isEmpty()) {
                Holder(parent.inflate(R.layout.item_loading))
            } else Holder(parent.inflate(R.layout.item_app_package))
        }

        override fun getItemCount(): Int {
            // Zero before loading. After loading it is the filtered size, which is zero for a
            // query that matches nothing.
            return if (mPackages.isEmpty()) 0 else mFilteredData.size
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // A holder inflated from the loading layout has no iv_country, so it is left unbound.
            if (holder.itemView.iv_country == null) {
                return
            }
            val ap = mFilteredData[position]
            holder.itemView.iv_country?.setImageResource(0)
            holder.itemView.iv_country?.setImageDrawable(mPm.getApplicationIcon(ap.packageName))
            holder.itemView.tv_country?.text = ap.appName
            holder.itemView.ivCheckbox?.setOnClickListener {
                // Toggles the app by package name. If any entry matches, every matching entry is
                // removed; otherwise the shown app is added. For example, tapping a row that shows
                // ic_ban removes its package, and the row redraws with ic_circle.
                val i = listAppDisallow.indexOfFirst {
                    mFilteredData[position].packageName == it.packageName
                }

                if (i >= 0) {
                    LogUtils.d("DisallowAppActivity", "removing from allowed apps" + packageName)
                    (listAppDisallow as MutableList<AppPackage>).removeAll {
                        mFilteredData[position].packageName == it.packageName
                    }
                } else {
                    LogUtils.d("DisallowAppActivity", "adding to allowed apps" + packageName)
                    (listAppDisallow as MutableList<AppPackage>).add(mFilteredData[position])
                }
                // Only this row is rebound, which recounts the match below and swaps the icon.
                notifyItemChanged(position)
            }
            holder.itemView.ivCheckbox?.apply {
                // A count above zero means the package is disallowed and shows ic_ban; otherwise
                // the row shows ic_circle.
                val j = listAppDisallow.count {
                    mFilteredData[position].packageName == it.packageName
                }
                this.setImageResource(if (j > 0) R.drawable.ic_ban else R.drawable.ic_circle)
            }
        }

    }

    inner class LoadApps : AsyncTask<Void, Void, List<AppPackage>>() {

        override fun doInBackground(vararg params: Void?): List<AppPackage> {
            // The stored set is read before the app list is built, so rows bound after
            // onPostExecute reflect the saved choices.
            listAppDisallow =  VPNDB.getInstance().vpnDao().getListAppDisallow()
            return listApps
        }

        override fun onPostExecute(apps: List<AppPackage>) {
            // Remove animation
            animation?.cancelAnimation()
            animation?.let { anim -> rootView?.removeView(anim) }

            // Show List
            mPackages.clear()
            mPackages.addAll(apps)
            mFilteredData.clear()
            mFilteredData.addAll(apps)
            // The refresh is posted to the view's queue with a 200 ms delay, after the animation
            // view has been removed.
            recyclerView?.postDelayed({
                recyclerView?.adapter?.notifyDataSetChanged()
            }, 200)

            super.onPostExecute(apps)
        }

        /**
         * Recomputed on every read; doInBackground reads it once, off the main thread.
         */
        private val listApps: List<AppPackage>
            get() {
                val packageManager = packageManager
                val mainIntent = Intent(Intent.ACTION_MAIN, null)
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                // One app can expose several launcher activities, hence the duplicate check below.
                val pkgAppsList = packageManager.queryIntentActivities(mainIntent, 0)
                val list: MutableList<AppPackage> = ArrayList()
                for (resolveInfo in pkgAppsList) {
                    // An exception for one entry, such as getApplicationInfo failing for a package
                    // that has since gone, skips only that entry.
                    try {

                        val packageName = resolveInfo.activityInfo.packageName
                        val applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                        // Apps not granted INTERNET are left out of the list.
                        if (mPm.checkPermission(Manifest.permission.INTERNET, applicationInfo.packageName) != PackageManager.PERMISSION_GRANTED) {
                            continue
                        }
                        val appName = packageManager.getApplicationLabel(applicationInfo).toString()
                        val icon = applicationInfo.icon
                        // A linear scan over the apps collected so far keeps only the first entry
                        // per package.
                        var found = false
                        for (packageApp in list) {
                            if (packageName == packageApp.packageName) {
                                found = true
                                break
                            }
                        }
                        if (!found) {
                            list.add(AppPackage(packageName, appName, icon))
                        }
                        LogUtils.i("Check", "package = <" + packageName + "> name = <" + appName + ">")
                    } catch (e: Exception) {
                    }
                }
                // Sorted by label with case-sensitive String ordering, so a label starting with
                // "b" comes after one starting with "Z".
                list.sortBy { it.appName }
                return list
            }
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private inner class ItemFilter : Filter() {
        override fun performFiltering(constraint: CharSequence): FilterResults {
            // The query and both fields are lowercased with the default locale, so matching
            // ignores case. For example, "MAP" matches a package named "com.example.maps".
            val filterString = constraint.toString().toLowerCase(Locale.getDefault())
            val results = FilterResults()
            // Always filters the full list, never the previous result, and works on a worker
            // thread.
            val list = mPackages
            val listFiltered = list.filter {
                it.packageName.toLowerCase(Locale.getDefault()).contains(filterString)
                        || it.appName.toLowerCase(Locale.getDefault()).contains(filterString)
            }
            results.values = listFiltered
            results.count = listFiltered.size
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // Clearing, refilling and notifying run together in one UI-thread block, so the
            // adapter sees the new list and its size at the same time.
            runOnUiThread {
                mFilteredData.clear()
                mFilteredData.addAll(results.values as List<AppPackage>)
                recyclerView?.adapter?.notifyDataSetChanged()
            }
        }

    }

}

/*
 * Lazily builds one Room database on first request and hands it out through the companion.
 */
package ae.alrolin.fast.nowvpn.database

import androidx.room.Room
import de.blinkt.openvpn.core.ICSOpenVPNApplication

class VPNDB {
    private lateinit var database: AppDatabase
    init {
        // Main-thread queries are allowed, so DAO calls may run on the UI thread.
        database = Room.databaseBuilder(ICSOpenVPNApplication.instance, AppDatabase::class.java, "src.ui.java.ae.openvpn.fast.nowvpn.sqlite").allowMainThreadQueries().fallbackToDestructiveMigration()
                .build()
    }
    companion object {
        private var vpnDB: VPNDB? = null

        val instance: AppDatabase
            @JvmName("instance") get() = getInstance()

        fun getInstance(): AppDatabase {
            // The first call creates the database and later calls reuse the stored one.
            if (vpnDB == null) vpnDB = VPNDB()
            return vpnDB?.database!!
        }
    }
}

/*
 * Declares the Room database holding five entity tables at schema version 2 and exposes its one
 * DAO for queries.
 */
package ae.alrolin.fast.nowvpn.database

import ae.alrolin.fast.nowvpn.database.dao.VPNDao
import ae.alrolin.fast.nowvpn.model.AppPackage
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.CountryTimeUpdate
import ae.alrolin.fast.nowvpn.model.FBConfig
import ae.alrolin.fast.nowvpn.model.VPNObject
import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * VPNDB builds this with destructive fallback, so raising version without a migration drops and
 * recreates these tables.
 */
@Database(entities = [VPNObject::class,AppPackage::class,CountryTimeUpdate::class,FBConfig::class, Country::class], version = 2)
abstract class AppDatabase : RoomDatabase() {
    abstract fun vpnDao(): VPNDao
}

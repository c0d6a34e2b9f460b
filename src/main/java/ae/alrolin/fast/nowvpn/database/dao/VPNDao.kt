/*
 * Defines the Room queries for the server list, excluded apps, per-country update times, countries
 * and a single config row, and Room generates their implementation. Every insert here replaces any
 * existing row whose key conflicts, so re-inserting acts as an update.
 */
package ae.alrolin.fast.nowvpn.database.dao

import ae.alrolin.fast.nowvpn.model.AppPackage
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.CountryTimeUpdate
import ae.alrolin.fast.nowvpn.model.FBConfig
import ae.alrolin.fast.nowvpn.model.VPNObject
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface VPNDao {

    //------------VPN------------
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addVPN(vpn: List<VPNObject>)

    @Query("SELECT * FROM vpn")
    fun getVPNBook(): List<VPNObject>

    /**
     * Sorting descending by isFav puts rows with the higher value first, e.g. isFav 1 before 0;
     * order within equal values is unspecified.
     */
    @Query("SELECT * FROM vpn WHERE countryShort = :countryShort ORDER BY isFav DESC")
    fun getVPNOfCountry(countryShort: String): List<VPNObject>

    @Query("DELETE FROM vpn")
    fun deleteVPNBook()

    /**
     * Removes every row sharing this hostName, not just one.
     */
    @Query("DELETE FROM vpn WHERE hostName = :hostName")
    fun deleteVPN(hostName: String)

    /**
     * Clears only the given country's servers, leaving the rest of the table.
     */
    @Query("DELETE FROM vpn WHERE countryShort = :countryShort")
    fun deleteVPNOfCountry(countryShort: String)



    //------------APP DISALLOW------------
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAppDisallow(apps: AppPackage)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertListAppDisallow(apps: List<AppPackage>)

    @Query("SELECT * FROM disallow_app")
    fun getListAppDisallow(): List<AppPackage>

    @Delete
    fun removeAppDisallow(app: AppPackage)

    @Query("DELETE FROM disallow_app")
    fun removeAllDisallow()

    //-----Time update VPN by country
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun updateTimeUpdate(vpn: CountryTimeUpdate)

    @Query("SELECT * FROM timeupdate WHERE country = :countryShort")
    fun getTimeUpdateOfCountry(countryShort: String): CountryTimeUpdate

    //-------Append VPN
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addCountry(vpn: List<Country>)

    @Query("DELETE FROM countries")
    fun deleteAllCountry()

    @Query("SELECT * FROM countries")
    fun getListCountry(): List<Country>

    /**
     * Prefix match: code "US" matches any country value starting with "US", and LIMIT 1 keeps one.
     * With no ORDER BY, which match is returned is not fixed, and % or _ inside code act as
     * wildcards.
     */
    @Query("SELECT * FROM countries WHERE country LIKE :code || '%' LIMIT 1")
    fun getCountryByCode(code: String): Country



    //------------FB CONfIG------------
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun updateFBConfig(config: FBConfig)

    /**
     * The nullable return lets callers see that no config row is stored yet; LIMIT 1 reads a
     * single row.
     */
    @Query("SELECT * FROM fbconfig LIMIT 1")
    fun getFBConfig(): FBConfig?
}

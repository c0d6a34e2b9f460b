/*
 * Room row in timeupdate that pairs each country key, stored in column country, with a lastUpdate
 * value.
 */
package ae.alrolin.fast.nowvpn.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "timeupdate")
class CountryTimeUpdate {
    var lastUpdate: Long = 0
    @PrimaryKey @ColumnInfo(name = "country") var countryShort = ""
}

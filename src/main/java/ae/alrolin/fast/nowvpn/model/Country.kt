/*
 * Room row in countries, keyed by code, which is stored in column country.
 */
package ae.alrolin.fast.nowvpn.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "countries")
data class Country(
    var name: String = "Viet Nam",
    @PrimaryKey @ColumnInfo(name = "country") var code: String = "VN",
    var score: Long = 0L
)

/*
 * Room row in fbconfig whose key defaults to 1, holding two update values.
 */
package ae.alrolin.fast.nowvpn.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "fbconfig")
class FBConfig {
    var lastUpdate: Long = 0
    var lastUpdateCountry: Long = 0
    @PrimaryKey var key: Int = 1
}

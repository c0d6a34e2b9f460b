/*
 * Room row in disallow_app, keyed by package name, one row per package.
 */
package ae.alrolin.fast.nowvpn.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "disallow_app")
data class AppPackage(@PrimaryKey var packageName: String, var appName: String, var appIcon: Int)

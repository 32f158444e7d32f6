/*
 * Row type for the googlemymap table, keyed by the non-null mid string, with name and description
 * text columns.
 */
package jp.valberen.searchrktncell.room

import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "googlemymap")
data class GoogleMyMapEntity(

    @PrimaryKey @NonNull @ColumnInfo(name = "mid") val mid: String,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "description") val description: String

)

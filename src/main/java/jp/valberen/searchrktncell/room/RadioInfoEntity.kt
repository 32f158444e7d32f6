/*
 * Row type for the radioinfos table with one row per cid, holding lat and lon as Float plus
 * integer ta and rsrp values.
 */
package jp.valberen.searchrktncell.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "radioinfos")
data class RadioInfoEntity(

    @PrimaryKey @ColumnInfo(name = "cid") val cid: Long,
    @ColumnInfo(name = "lat") val lat: Float,
    @ColumnInfo(name = "lon") val lon: Float,
    @ColumnInfo(name = "ta") val ta: Int,
    @ColumnInfo(name = "rsrp") val rsrp: Int

)

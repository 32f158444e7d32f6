/*
 * Suspending Room access to the radioinfos table that reads all rows, upserts or deletes one row
 * by cid, or empties the table.
 */
package jp.valberen.searchrktncell.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RadioInfoDao {

    @Query("select * from radioinfos")
    suspend fun loadAllRadioInfos(): Array<RadioInfoEntity>

    /**
     * A row whose cid already exists is replaced rather than rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(radioInfo: RadioInfoEntity)

    @Delete
    suspend fun delete(radioInfo: RadioInfoEntity)

    @Query("delete from radioinfos")
    suspend fun deleteAll()

}

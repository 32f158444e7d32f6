/*
 * Suspending Room calls that read every row of the googlemymap table, or upsert or delete a single
 * row matched by its mid.
 */
package jp.valberen.searchrktncell.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GoogleMyMapDao {

    @Query("select * from googlemymap")
    suspend fun loadAllGoogleMyMapEntities(): Array<GoogleMyMapEntity>

    /**
     * REPLACE makes an insert with an existing mid overwrite that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(googleMyMapEntity: GoogleMyMapEntity)

    @Delete
    suspend fun delete(googleMyMapEntity: GoogleMyMapEntity)


}

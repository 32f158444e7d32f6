/*
 * Room database at schema version 1 that holds the radioinfos and googlemymap tables and exposes
 * one DAO for each.
 */
package jp.valberen.searchrktncell.room

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [RadioInfoEntity::class, GoogleMyMapEntity::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun radioInfoDao(): RadioInfoDao
    abstract fun googleMyMapDao(): GoogleMyMapDao
}

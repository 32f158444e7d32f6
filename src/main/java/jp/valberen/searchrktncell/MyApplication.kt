/*
 * Application object that holds state shared across screens: the three managers, the map and the
 * LCID view. It also builds the Room database in onCreate, and both are reached through the
 * companion.
 */
package jp.valberen.searchrktncell

import android.app.Application
import android.content.Intent
import androidx.room.Room
import com.google.android.gms.maps.GoogleMap
import jp.valberen.searchrktncell.room.AppDatabase

class MyApplication : Application() {
    companion object {
        /**
         * Names the getter instance on the JVM so it does not clash with the explicit
         * getInstance() below.
         */
        @get:JvmName("instance")
        lateinit var instance: MyApplication
            private set
        lateinit var database: AppDatabase
            private set

        fun getInstance(): MyApplication = instance
    }

    val myMapManager = MyMapManager()
    val recordManager = RecordManager()
    val mlsManager = MlsManager()
    lateinit var lcidView: LcidView
    lateinit var mMap: GoogleMap

    override fun onCreate() {
        super.onCreate()
        instance = this
        database = Room.databaseBuilder(this, AppDatabase::class.java, "searchrktncell.db").build()
    }

    /** メイン画面を作り直す (設定インポート後) */
    fun restartApp() {
        // NEW_TASK lets the application context start an activity, and CLEAR_TASK drops the old
        // task so a fresh MapsActivity starts.
        val intent = Intent(this, MapsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }
}

/*
 * Robolectric test that stores a log line and a row in each table before MapsActivity starts. It
 * then checks that start-up replots the log, sets the info window adapter, loads both tables into
 * their maps and applies keep-screen-on "ON".
 */
package jp.valberen.searchrktncell

import android.view.WindowManager
import androidx.preference.PreferenceManager
import jp.valberen.searchrktncell.room.GoogleMyMapEntity
import jp.valberen.searchrktncell.room.RadioInfoEntity
import jp.valberen.searchrktncell.util.Utils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MapsActivityStartTest {
    @Test
    fun startLoadsStoredDataAndReplotsTodaysLog() {
        val app = RuntimeEnvironment.getApplication() as MyApplication
        Utils.createLogFileObj(app).writeText("1700000000,35.7,139.5,440,11,13315,71679751,-88,20000,24,15\n")
        runBlocking {
            MyApplication.database.radioInfoDao().upsert(RadioInfoEntity(71679751, 35.7f, 139.5f, 1, -80))
            MyApplication.database.googleMyMapDao().upsert(GoogleMyMapEntity("mid1", "名前", "説明"))
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("keepScreenOn", "ON").commit()

        val activity = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        waitUntil { app.mlsManager.radioInfoMap.isNotEmpty() && app.myMapManager.midAttributeMap.isNotEmpty() }

        // Marker titles are the TAC, a full-width space and the eNB-LCID, here 13315 and 279999-7.
        assertEquals(listOf("13315 　279999-7"), app.mMap.markers.map { it.title })
        assertTrue(app.mMap.infoWindowAdapter is CustomInfoWindowAdapter)
        assertEquals("名前", app.myMapManager.midAttributeMap["mid1"]?.name)
        // The radio info map is keyed by the cid as a Long.
        assertEquals(-80, app.mlsManager.radioInfoMap[71679751L]?.rsrp)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }
}

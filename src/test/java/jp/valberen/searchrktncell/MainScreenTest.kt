/*
 * Robolectric tests that run MapsActivity one reading at a time: each reading is given with
 * Device.feed and processed after Device.step. The tests then check the cell views, map markers,
 * CSV lines, info window text, keep-screen-on flag and debug replay.
 */
package jp.valberen.searchrktncell

import android.content.Intent
import android.os.BatteryManager
import android.view.View
import android.view.WindowManager
import android.widget.TableRow
import android.widget.TextView
import androidx.preference.PreferenceManager
import jp.valberen.searchrktncell.data.LogVO
import jp.valberen.searchrktncell.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** 読み取りごとの処理 (ジョブ 2, 3, 4, 8, 9, 14) を MapsActivity 経由で確かめる */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app get() = RuntimeEnvironment.getApplication() as MyApplication
    /**
     * Reading reused across the tests; its ECI 71679751 is shown as 279999-7.
     */
    private val cell = Device.parse("35.7,139.5,440,11,13315,71679751,15,-88,24,1500,20000")

    private fun start(): MapsActivity {
        Device.grantPermissions(app)
        val activity = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        // Idling the main looper runs what setup posted to it before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun readingShowsServingCellAndLcidThenOutOfService() {
        val activity = start()
        Device.feed(app, cell)
        Device.step()
        val view = activity.findViewById<CellInfoView>(R.id.cellInfoView)
        assertEquals("eNB-LCID: 279999-7", view.stringL1)
        assertEquals("PCI: 15  BW: 20MHz", view.stringL2)
        assertEquals("TA: 24", view.stringR)
        assertEquals(-88, view.cellRsrp)
        assertEquals(View.VISIBLE, app.lcidView.getChildAt(0).visibility)

        // A reading with no cell must switch the view to out of service, with dashes and no RSRP.
        Device.feed(app, 35.7, 139.5, null)
        Device.step()
        assertEquals("eNB-LCID: -", view.stringL1)
        assertNull(view.cellRsrp)
    }

    @Test
    fun readingsArePlottedLoggedAndFollowedByCamera() {
        start()
        // Eleven readings 0.001° apart give eleven markers and eleven CSV lines, since the CSV
        // writes out on its eleventh line. The camera must contain the last latitude, 35.7 + 10 ×
        // 0.001 = 35.71.
        repeat(11) { i -> Device.feed(app, cell.copy(lat = 35.7 + i * 0.001)); Device.step() }
        assertEquals(11, app.mMap.markers.size)
        val lines = Utils.createLogFileObj(app).readLines()
        assertEquals(11, lines.size)
        // After the time, the CSV row order is lat, lng, MCC, MNC, TAC, ECI, RSRP, bandwidth, TA
        // and PCI, as in the LogVO built by onInterval.
        assertTrue(lines[0].endsWith(",35.7,139.5,440,11,13315,71679751,-88,20000,24,15"))
        val bounds = app.mMap.cameraBounds!!
        assertTrue(bounds.southwest.latitude < 35.71 && 35.71 < bounds.northeast.latitude)
    }

    @Test
    fun infoWindowShowsRecordClasses() {
        start()
        Device.feed(app, cell)
        Device.step()
        val marker = app.mMap.markers.single()
        val view = app.mMap.infoWindowAdapter!!.getInfoContents(marker)!!
        assertEquals("279999-7 (東京都,マクロセル)", view.findViewById<TextView>(R.id.title).text)
        assertEquals("TAC:13315 (東京都下)", view.findViewById<TextView>(R.id.snippet1).text)
        assertEquals("PCI:15 (マクロセル)", view.findViewById<TextView>(R.id.snippet2).text)
        assertEquals("RSRP:-88 TA:24", view.findViewById<TextView>(R.id.snippet3).text)
    }

    @Test
    fun keepScreenOnPowerFollowsCharging() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("keepScreenOn", "POWER").commit()
        val activity = start()
        fun plugged(type: Int): Boolean {
            app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, type))
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // The flag follows the plugged extra of each battery broadcast: USB keeps the screen
            // on, and 0 lets it turn off.
            return activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        }
        assertTrue(plugged(BatteryManager.BATTERY_PLUGGED_USB))
        assertFalse(plugged(0))
    }

    @Test
    fun debugReplaySkipsSameCellNearbyAndLoops() {
        val debug = DebugCellInfo()
        debug.init()
        // Ten reads give ten ECIs, and the tenth repeats the first.
        DebugCellInfo.INTERVAL_MS = 1000
        val out = mutableListOf<LogVO>()
        repeat(10) { debug.getLog(out) }
        assertEquals(
            listOf(71679751L, 71303169, 72583170, 73863171, 75143171, 71303169, 260046849, 89104388, 59984897, 71679751),
            out.map { it.ci })
    }
}

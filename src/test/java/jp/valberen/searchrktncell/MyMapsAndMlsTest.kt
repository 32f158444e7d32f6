/*
 * Checks that MapsActivity, run under Robolectric, loads data from a LocalServer and draws it on
 * app.mMap. The server serves either a KMZ (the KML below plus a blank PNG icon) or a gzipped JSON
 * cell list. Each test writes the download URLs to the default SharedPreferences before start()
 * builds the activity, so the preferences must be written first. Loading runs off the main thread,
 * so the tests use waitUntil to wait for MapsActivity log lines or Room rows. read() then feeds
 * one radio reading through Device and advances one cycle, and the test checks the markers,
 * polylines and polygons that result.
 */
package jp.valberen.searchrktncell

import android.view.View
import android.widget.ProgressBar
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.model.LatLng
import jp.valberen.searchrktncell.room.GoogleMyMapEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO

/** マイマップと MLS をローカルサーバーから読む (ジョブ 5, 6, 7) */
@RunWith(RobolectricTestRunner::class)
class MyMapsAndMlsTest {
    /**
     * These are getters rather than stored values, so each use reads the application that
     * Robolectric created for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MyApplication
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Zips doc.kml with a blank 32x32 ARGB PNG at images/icon-1.png, the path that the KML Style
     * hrefs name, so the placemark icon can be loaded from inside the archive.
     */
    private fun kmz(): ByteArray {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", it) }
        return LocalServer.zip(mapOf("doc.kml" to KML.toByteArray(), "images/icon-1.png" to png.toByteArray()))
    }

    /**
     * Grants location and phone-state permissions before setup() runs the activity lifecycle, so
     * they are already held when the activity first starts.
     */
    private fun start(): MapsActivity {
        Device.grantPermissions(app)
        return Robolectric.buildActivity(MapsActivity::class.java).setup().get()
    }

    /**
     * Returns true once any log entry tagged MapsActivity has exactly this message; the tests poll
     * it to learn that a background load has finished.
     */
    private fun logged(message: String) = ShadowLog.getLogsForTag("MapsActivity").any { it.msg == message }

    /**
     * Feeds a reading at 35.7,139.5 with MCC 440, MNC 11, TAC 1, PCI 1, RSRP -90, EARFCN 1500 and
     * 20000 kHz bandwidth, then steps one cycle. ci packs eNB*256+cell, so read(116169 * 256 + 1)
     * is eNB 116169, cell 1, which is the 116169-1 form used in titles.
     */
    private fun read(ci: Int, ta: Int = 5) {
        Device.feed(app, Device.parse("35.7,139.5,440,11,1,$ci,1,-90,$ta,1500,20000"))
        Device.step()
    }

    @Test
    fun myMapsArePlottedDuplicatesHiddenAndLineDrawn() {
        // Both slots point at the same KMZ with different mid values, so the same placemarks load
        // twice, once per slot.
        LocalServer(mapOf("/d/map.kmz" to (200 to kmz()))).use { server ->
            prefs.edit().putString("myMapUrl", server.url("/d/map.kmz?mid=mid1&f=.kmz"))
                .putString("myMapUrl2", server.url("/d/map.kmz?mid=mid2&f=.kmz"))
                .putBoolean("plotMyMapCell", false).commit()
            start()
            waitUntil { logged("reloadMyMap 0 result OK") && logged("reloadMyMap 1 result OK") }


            // The 局 prefix keeps only the placemark markers and leaves out the numbered reading
            // markers.
            val placemarks = app.mMap.markers.filter { it.title!!.startsWith("局") }
            assertEquals(listOf("局A 116169-1,2,3", "局B？", "局A 116169-1,2,3", "局B？"), placemarks.map { it.title })
            // 局A's id comes from its name (116169-1,2,3), while 局B？'s id comes from its
            // description (116170-1).
            assertEquals(listOf("116169-1,2,3", "116170-1"), placemarks.take(2).map { it.snippet })
            // The second map's copies repeat placemarks already shown, so they are expected to
            // stay on the map but hidden.
            assertEquals(listOf(true, true, false, false), placemarks.map { it.isVisible })
            // The icon made from the 32-pixel PNG is expected to be 30 pixels wide.
            assertEquals(30, placemarks[0].options.icon!!.bitmap!!.width)
            // The Document name and description are expected in Room under mid1. The write happens
            // on another thread, so the test polls until the row appears.
            waitUntil {
                runBlocking { MyApplication.database.googleMyMapDao().loadAllGoogleMyMapEntities() }
                    .contains(GoogleMyMapEntity("mid1", "テスト地図", "説明"))
            }

            // 登録済み名のセルは記録しない / 名前が？で終わるセルは記録する
            read(116169 * 256 + 1)
            // The second point of the single polyline is 局A's location. The KML lists coordinates
            // as lng,lat (139.51,35.71), so the line runs from the reading to the named site.
            assertEquals(LatLng(35.71, 139.51), app.mMap.polylines.single().points[1])
            assertFalse(app.mMap.markers.any { it.title == "1 　116169-1" })
            read(116170 * 256 + 1)
            assertTrue(app.mMap.markers.any { it.title == "1 　116170-1" })
            assertEquals(View.VISIBLE, app.lcidView.getChildAt(0).visibility)
        }
    }

    @Test
    fun myMapErrorsAreShownAndBarsHidden() {
        // Only /private.kmz has an entry and it answers 403. /missing.kmz has no entry, so the two
        // slots report different errors.
        LocalServer(mapOf("/private.kmz" to (403 to ByteArray(0)))).use { server ->
            prefs.edit().putString("myMapUrl", server.url("/missing.kmz"))
                .putString("myMapUrl2", server.url("/private.kmz")).commit()
            val activity = start()
            waitUntil { logged("reloadMyMap 0 result マイマップが見つかりません") }
            waitUntil { logged("reloadMyMap 1 result マイマップが非公開です") }
            // The latest toast is expected to be slot 1's private-map error.
            assertEquals("マイマップが非公開です", ShadowToast.getTextOfLatestToast())
            // Every my-map progress bar must end INVISIBLE, even when its load failed.
            for (id in activity.pBarMyMapAry) {
                assertEquals(View.INVISIBLE, activity.findViewById<ProgressBar>(id).visibility)
            }
        }
    }

    @Test
    fun mlsCellsGiveMarkerTriangleAndPolygonAndBestPointIsStored() {
        // Makes one cell for eNB 1000, two for 1001 and three for 1002. Each latitude is 35.7
        // followed by the last digit of the eNB and the cell number, so eNB 1002, cell 2 lands at
        // 35.722.
        val cells = listOf(1000 to 1, 1001 to 1, 1001 to 2, 1002 to 1, 1002 to 2, 1002 to 3)
            .joinToString(",", "[", "]") { (enb, s) -> """{"lat":35.7${enb % 10}$s,"lon":139.5,"area":1,"cell":${enb * 256 + s}}""" }
        // use closes the GZIPOutputStream, which writes the gzip trailer before gz.toByteArray()
        // reads the bytes.
        val gz = ByteArrayOutputStream().also { b -> GZIPOutputStream(b).use { it.write(cells.toByteArray()) } }
        LocalServer(mapOf("/mls.json.gz" to (200 to gz.toByteArray()))).use { server ->
            prefs.edit().putString("mlsUrl", server.url("/mls.json.gz")).commit()
            start()
            // Waits for a MapsActivity log message exactly equal to OK, which is taken as the MLS
            // list having loaded.
            waitUntil { logged("OK") }

            read(1000 * 256 + 1)
            // Numbered reading markers start with "1 ", so after dropping them only the MLS marker
            // 1000-1 may remain. The polyline then runs to that marker's point at 35.701.
            assertEquals(listOf("1000-1"), app.mMap.markers.map { it.title }.filter { !it!!.startsWith("1 ") })
            assertEquals(LatLng(35.701, 139.5), app.mMap.polylines.single().points[1])

            read(1001 * 256 + 1)
            assertEquals(3, app.mMap.polygons.single().points.size)
            assertEquals(3, app.mMap.polylines.size)

            read(1002 * 256 + 2)
            // The three MLS cells of eNB 1002 form the polygon. The line goes to 35.722 because
            // the serving cell is 1002*256+2, which is cell 2.
            assertEquals(listOf(LatLng(35.721, 139.5), LatLng(35.722, 139.5), LatLng(35.723, 139.5)), app.mMap.polygons.single().points)
            assertEquals(LatLng(35.722, 139.5), app.mMap.polylines.single().points[1])

            // Re-reads eNB 1000, cell 1 with TA 0. A RadioInfo row with cid 256001 (1000*256+1) is
            // then expected in Room.
            read(1000 * 256 + 1, ta = 0)
            waitUntil { runBlocking { MyApplication.database.radioInfoDao().loadAllRadioInfos() }.any { it.cid == 256001L } }
        }
    }

    companion object {
        /**
         * The KML has three placemarks: 局A has Point coordinates, 局B？ has only an address
         * (35.72,139.52) with its id in the description, and 位置なし has no location at all.
         */
        val KML = """<?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2"><Document><name>テスト地図</name><description>説明</description>
<Style id="icon-1-normal"><IconStyle><scale>1.1</scale><Icon><href>images/icon-1.png</href></Icon>
<hotSpot x="16" xunits="pixels" y="31" yunits="insetPixels"/></IconStyle></Style>
<Style id="icon-1-highlight"><IconStyle><scale>2</scale><Icon><href>images/icon-1.png</href></Icon></IconStyle></Style>
<StyleMap id="icon-1"><Pair><key>normal</key><styleUrl>#icon-1-normal</styleUrl></Pair>
<Pair><key>highlight</key><styleUrl>#icon-1-highlight</styleUrl></Pair></StyleMap>
<Folder><name>基地局</name>
<Placemark><name>局A 116169-1,2,3</name><styleUrl>#icon-1</styleUrl><Point><coordinates>139.51,35.71,0</coordinates></Point></Placemark>
<Placemark><name>局B？</name><description>116170-1</description><styleUrl>#icon-1</styleUrl><address>35.72,139.52</address></Placemark>
<Placemark><name>位置なし 116171-1</name><styleUrl>#icon-1</styleUrl></Placemark>
</Folder></Document></kml>"""
    }
}

/*
 * Robolectric tests for the display and recording rules, built directly without MapsActivity. They
 * cover CellInfoView text and colors per radio, the TA countermeasure, RecordManager filters and
 * spacing, CSV buffering and reading, LcidView columns, and the TAC, eNB and PCI classes.
 */
package jp.valberen.searchrktncell

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TableRow
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import cz.mroczis.netmonster.core.model.Network
import cz.mroczis.netmonster.core.model.band.BandLte
import cz.mroczis.netmonster.core.model.cell.CellLte
import cz.mroczis.netmonster.core.model.cell.CellNr
import cz.mroczis.netmonster.core.model.cell.CellWcdma
import cz.mroczis.netmonster.core.model.connection.PrimaryConnection
import cz.mroczis.netmonster.core.model.signal.SignalLte
import cz.mroczis.netmonster.core.model.signal.SignalNr
import cz.mroczis.netmonster.core.model.signal.SignalWcdma
import jp.valberen.searchrktncell.data.DebugVO
import jp.valberen.searchrktncell.data.LogVO
import jp.valberen.searchrktncell.util.RmCellClassification
import jp.valberen.searchrktncell.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** 表示・記録の規則 (CellInfoView, RecordManager, CSV, LcidView, RmCellClassification) */
@RunWith(RobolectricTestRunner::class)
class MainScreenRulesTest {
    /**
     * Read on every use, so each test gets the application Robolectric created for it.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MyApplication
    private val here = LatLng(35.7, 139.5)
    private val rakuten = Network("440", "11")

    /**
     * Builds a primary LTE cell with RSRP -90 that carries eci / 256 and eci % 256 beside eci. For
     * example, 71679751 gives 279999 and 7, which the view shows as 279999-7.
     */
    private fun lte(eci: Int, ta: Int?, bandwidth: Int? = 20000, earfcn: Int = 1500, pci: Int? = 15) =
        CellLte(rakuten, eci, eci / 256, eci % 256, 1, pci, bandwidth, BandLte(earfcn), SignalLte(-90.0, ta), PrimaryConnection())

    @Test
    fun cellInfoViewStringsForEachRadio() {
        val view = CellInfoView(app)
        // With no bandwidth reported, the text still shows 5MHz for EARFCN 1575, and a missing PCI
        // shows as "-".
        view.drawCellInfoView(lte(71679751, 3, bandwidth = null, earfcn = 1575, pci = null), here)
        assertEquals(listOf("eNB-LCID: 279999-7", "PCI: -  BW: 5MHz", "TA: 3"), listOf(view.stringL1, view.stringL2, view.stringR))
        assertEquals(-90, view.cellRsrp)

        view.drawCellInfoView(CellNr(rakuten, 123456789L, 500, SignalNr(-95), PrimaryConnection()), here)
        assertEquals(listOf("NCI: 123456789", "PCI: 500", ""), listOf(view.stringL1, view.stringL2, view.stringR))
        assertEquals(-95, view.cellRsrp)

        // A WCDMA cell shows LAC-UCID and RNC-CID with its own background color. Out of service
        // clears RSRP and switches to the foreign color.
        view.drawCellInfoView(CellWcdma(Network("440", "10"), 100, 19661000, 200, 300, SignalWcdma(-80), PrimaryConnection()), here)
        assertEquals(listOf("LAC-UCID: 100-19661000", "RNC-CID: 300-200"), listOf(view.stringL1, view.stringL2))
        assertEquals(ContextCompat.getColor(app, R.color.colorDocomo), (view.background as ColorDrawable).color)

        view.drawCellInfoViewOutOfService()
        assertNull(view.cellRsrp)
        assertEquals(ContextCompat.getColor(app, R.color.colorForeign), (view.background as ColorDrawable).color)
    }

    @Test
    fun taCountermeasureHidesStaleTaAfter78m() {
        // With TA fixed at 5, the value still shows after about 56 m north (0.0005°) but turns to
        // "-" after about 111 m (0.001°). A new TA value shows again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("countermeasuresForTaNotBeingUpdated", true).commit()
        val view = CellInfoView(app)
        view.drawCellInfoView(lte(71679751, 5), here)
        view.drawCellInfoView(lte(71679751, 5), LatLng(35.7005, 139.5))
        assertEquals("TA: 5", view.stringR)
        view.drawCellInfoView(lte(71679751, 5), LatLng(35.701, 139.5))
        assertEquals("TA: -", view.stringR)
        view.drawCellInfoView(lte(71679751, 6), LatLng(35.701, 139.5))
        assertEquals("TA: 6", view.stringR)
    }

    @Test
    fun recordFiltersAnd30mRule() {
        val map = GoogleMap()
        val rm = RecordManager()
        // With bPlotPartner off, the first log differs from the later ones only in MNC 10, and the
        // second only in TAC 200 from the exclude list; neither adds a marker.
        rm.bPlotPartner = false
        rm.setExcludeTac("100,200")
        rm.plotAndLog(map, LogVO(0, 35.7, 139.5, "440", "10", 1, 256000L + 1))
        rm.plotAndLog(map, LogVO(0, 35.7, 139.5, "440", "11", 200, 256000L + 1))
        assertEquals(0, map.markers.size)
        rm.plotAndLog(map, LogVO(0, 35.7, 139.5, "440", "11", 1, 256000L + 1))
        // The same cell 0.0002° (about 22 m) north adds no marker, while 0.0005° (about 56 m) from
        // the first point adds a second marker.
        rm.plotAndLog(map, LogVO(0, 35.7002, 139.5, "440", "11", 1, 256000L + 1))
        assertEquals(1, map.markers.size)
        rm.plotAndLog(map, LogVO(0, 35.7005, 139.5, "440", "11", 1, 256000L + 1))
        assertEquals(2, map.markers.size)
    }

    @Test
    fun csvFlushesOnEleventhLineAndReadLogTakes10_11_16Columns() {
        val file = File(app.cacheDir, "log.csv")
        val rm = RecordManager()
        val logVO = LogVO(1, 35.7, 139.5, "440", "11", 2, 3, -80, 20000, 4, 5)
        // Ten writes leave the file absent, so lines are held back. The eleventh write, which
        // carries debug values, writes all eleven lines at once.
        repeat(10) { rm.writeCsvLog(logVO, file) }
        assertFalse(file.exists())
        rm.writeCsvLog(logVO.copy(debug = DebugVO(1f, 2f, 3f, 4f, 5f)), file)
        assertEquals(11, file.readLines().size)

        // Three lines are appended: 10 columns, 3 columns, and one with a non-numeric latitude.
        // Only the first is read, giving 12 logs, and it gets PCI 0.
        file.appendText("1,35.7,139.5,440,11,2,3,-80,20000,4\n1,2,3\n1,x,3,440,11,2,3,-80,20000,4,5\n")
        val list = mutableListOf<LogVO>()
        Utils.readLog(file, list)
        assertEquals(12, list.size)
        assertEquals(logVO, list[0])
        assertEquals(DebugVO(1f, 2f, 3f, 4f, 5f), list[10].debug)
        assertEquals(0, list[11].pci)
    }

    @Test
    fun lcidViewShowsAll24ColumnsOnlyForLcidOver12() {
        val view = LcidView(app)
        val row = view.getChildAt(0) as TableRow
        // LCID 5 hides column 12 and LCID 20 shows it, while the second row stays hidden.
        view.drawLcid(1000L * 256 + 5)
        assertEquals(View.GONE, row.getChildAt(12).visibility)
        view.drawLcid(1000L * 256 + 20)
        assertEquals(View.VISIBLE, row.getChildAt(12).visibility)
        assertEquals(View.GONE, view.getChildAt(1).visibility)
    }

    @Test
    fun cellClassesFromTacEnbPci() {
        // Each classifier returns a label and a number. The cases cover fixed TAC and PCI values,
        // eNBs built as a multiple of 16384 plus an offset, and PCI Int.MAX_VALUE.
        assertEquals("移動局" to 4, RmCellClassification.getTacInfo(0xf800))
        assertEquals("埼玉県,Casa" to 3, RmCellClassification.getTacInfo(64037))
        assertEquals("東京都下" to 0, RmCellClassification.getTacInfo(13315))
        assertEquals("秋田県,マクロセル" to 0, RmCellClassification.getEnbInfo(116169))
        assertEquals("移動局" to 4, RmCellClassification.getEnbInfo(62L * 16384 + 5))
        assertEquals("東京都,ミニマクロ" to 5, RmCellClassification.getEnbInfo(17L * 16384 + 4100))
        assertEquals("東京都,Casa" to 3, RmCellClassification.getEnbInfo(17L * 16384 + 5100))
        assertEquals("ピコセル" to 1, RmCellClassification.getPciInfo(390))
        assertEquals("Casa" to 3, RmCellClassification.getPciInfo(500))
        assertEquals("不明" to 3, RmCellClassification.getPciInfo(Int.MAX_VALUE))
        assertEquals("LTE規格外" to 3, RmCellClassification.getPciInfo(600))
    }
}

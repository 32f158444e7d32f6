/*
 * Loads a downloaded, compressed JSON list of cell locations into a lookup keyed by cell id, and
 * keeps a per-cell best reception point both in memory and in the database DAO. When drawMlsCells
 * sees a new cell, it gathers up to three related cell ids and takes a recorded point over a
 * dataset entry for each one. It then draws a marker, a triangle or a polygon on the map, plus a
 * line from the current position to the estimated cell location. The overlay handles, mlsLL,
 * foundMlsLLs and lastCell are shared state that removeMls resets. readMls must complete before
 * dataset lookups can succeed, and readRadioInfo fills radioInfoMap asynchronously.
 */
package jp.valberen.searchrktncell

import android.content.Context
import android.util.Log

import androidx.core.content.ContextCompat

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

import jp.valberen.searchrktncell.data.CellId
import jp.valberen.searchrktncell.data.LogVO
import jp.valberen.searchrktncell.data.MlsCellInfo
import jp.valberen.searchrktncell.room.RadioInfoEntity
import jp.valberen.searchrktncell.util.MyException
import jp.valberen.searchrktncell.util.Utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.commons.compress.compressors.CompressorStreamFactory

class MlsManager {
    companion object {
        private const val PATTERN_GAP_LENGTH_PX = 20.0f
        private val DASH: PatternItem = Dash(PATTERN_DASH_LENGTH_PX)
        private const val PATTERN_DASH_LENGTH_PX = 20.0f
        private val GAP: PatternItem = Gap(PATTERN_GAP_LENGTH_PX)
        /**
         * The dashed line starts with a 20 px gap followed by a 20 px dash, then repeats.
         */
        private val LINE_PATTERN_1 = listOf(GAP, DASH)
        private const val TAG = "MlsManager"
    }

    /**
     * parseMlsJson replaces this map as a whole rather than editing it, so a failed parse leaves
     * the previous contents in place.
     */
    private var cidMap: MutableMap<Long, MlsCellInfo> = mutableMapOf()

    /**
     * A concurrent map, because the background coroutine in readRadioInfo fills it while the main
     * thread reads it.
     */
    internal val radioInfoMap: MutableMap<Long, RadioInfoEntity> = ConcurrentHashMap()

    private var mlsMarker: Marker? = null
    private var mlsPolygon: Polygon? = null
    private var mlsLine1: Polyline? = null
    private var mlsLine2: Polyline? = null
    private var mlsLocLine: Polyline? = null
    /**
     * -1 means no current cell, so the next drawMlsCells call treats any ci as new.
     */
    private var lastCell: Long = -1L
    /**
     * The end point of the line drawn from the current location; it stays null when no sector
     * could be matched.
     */
    private var mlsLL: LatLng? = null
    /**
     * The points of the current cell drawing (1 to 3); null when nothing is drawn or the only
     * point is a recorded radio point.
     */
    var foundMlsLLs: List<LatLng>? = null


    /**
     * This returns immediately; the database read and the map fill finish later on
     * Dispatchers.Default.
     */
    fun readRadioInfo() {
        val dao = MyApplication.database.radioInfoDao()
        val mainScope = CoroutineScope(Dispatchers.Main)
        mainScope.launch {
            withContext(Dispatchers.Default) {
                val riAry = dao.loadAllRadioInfos()
                for (ri in riAry) {
                    radioInfoMap[ri.cid] = ri
                }
            }
        }
    }

    fun clearRadioInfo() {
        val dao = MyApplication.database.radioInfoDao()
        val mainScope = CoroutineScope(Dispatchers.Main)
        mainScope.launch {
            withContext(Dispatchers.Default) {
                dao.deleteAll()
            }
        }
        // The in-memory map is cleared right away, while the database delete launched above
        // completes later.
        radioInfoMap.clear()
    }

    @Throws(IOException::class, MyException::class)
    fun readMls(urlString: String, cacheFile: File, bReload: Boolean) {
        // Download File or Read Cache
        val cutOff = System.currentTimeMillis() - 3600 * 1000  // 1h
        // The cache is refreshed when a reload is forced, when the file is missing, or when it is
        // older than one hour; for example, a file written 90 minutes ago is older than cutOff and
        // is downloaded again.
        if (bReload || !cacheFile.exists() || cacheFile.lastModified() < cutOff) {
            Log.i(TAG, "＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊MLSダウンロード開始します")
            val con = Utils.getHttpURLConnectionFromUrlString(urlString)
            val isMlsOpen: InputStream?
            try {
                isMlsOpen = con.inputStream
            } catch (ioe: IOException) {
                // The status code is read only after opening the stream failed, so every HTTP
                // error surfaces as a MyException carrying the code.
                when (con.responseCode) {
                    403 -> throw MyException("MLSデータが非公開です")
                    404 -> throw MyException("MLSデータが見つかりません")
                    in 500..599 -> throw MyException("小平サーバーエラー(${con.responseCode})")
                    else -> throw MyException("MLS取得エラー(${con.responseCode})")
                }
            }
            isMlsOpen?.apply {
                Utils.saveFromInputStream(isMlsOpen, cacheFile)
            }
        }
        // Parsing runs whether the data came fresh or from the cache.
        parseMlsJson(cacheFile)
    }

    private fun parseMlsJson(cacheFile: File) {
        Log.i(TAG, "＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊MLS読み込み開始します")
        // Kotlin Jackson Module
        val mapper = jacksonObjectMapper()
        // Read Json from cache file
        val cellAry: List<MlsCellInfo> = try {
            val fis = FileInputStream(cacheFile)
            val bis = BufferedInputStream(fis)
            // The factory detects the compression format from the stream signature, which requires
            // the mark support that BufferedInputStream provides; any file it cannot recognise
            // ends in the catch below.
            val cis = CompressorStreamFactory().createCompressorInputStream(bis)
            mapper.readValue(cis)
        } catch (e: Exception) {
            Log.i(TAG, "＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊MLSパースできませんでした")
            // Any read or parse failure only logs and returns, leaving cidMap and the view
            // unchanged.
            return
        }
        Log.i(TAG, "＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊MLSパースしました")
        // Create CidMap for search
        val lCidMap = mutableMapOf<Long, MlsCellInfo>()
        for (cellInfo in cellAry) {
            // When the same cell id appears twice, the later entry wins.
            lCidMap[cellInfo.cell] = cellInfo
        }
        cidMap = lCidMap
        MyApplication.instance.lcidView.setMls(cidMap)
        Log.i(TAG, "＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊MLS格納しました")
    }

    /**
     * All map overlays are removed and all tracking state is reset, so the next drawMlsCells call
     * starts fresh.
     */
    fun removeMls() {
        mlsMarker?.remove()
        mlsMarker = null
        mlsPolygon?.remove()
        mlsPolygon = null
        mlsLine1?.remove()
        mlsLine1 = null
        mlsLine2?.remove()
        mlsLine2 = null
        mlsLocLine?.remove()
        mlsLocLine = null
        mlsLL = null
        foundMlsLLs = null
        lastCell = -1
    }

    private fun calcBestRadioPoint(logVO: LogVO) {
        // 電波情報の閾値
        val taTh = Utils.getPreferenceInt("radioInfoTaThreshold", 1)
        // A point is skipped only when both checks fail; with the defaults, ta=3 and rsrp=-80 is
        // skipped, while ta=0 and rsrp=-100 is kept.
        val rsrpTh = Utils.getPreferenceInt("radioInfoRsrpThreshold", -70)
        // 掴まなければ次へ
        if (taTh < logVO.ta && logVO.rsrp < rsrpTh) {
            return
        }
        // 新しいRadioInfoをマップに収める
        val ri = RadioInfoEntity(logVO.ci, logVO.lat.toFloat(), logVO.lng.toFloat(), logVO.ta, logVO.rsrp)
        // The existing point is kept unless the new one has a smaller TA, or the same TA with a
        // higher RSRP; for example, old (1, -65) is replaced by new (1, -60).
        if (radioInfoMap.containsKey(logVO.ci)) {
            val oldRi = radioInfoMap[logVO.ci]!!
            // TAが小さい、又はTAが同じでRSRPが大きい
            if (ri.ta < oldRi.ta || oldRi.ta == ri.ta && oldRi.rsrp < ri.rsrp) {
                // 上書き
                radioInfoMap[logVO.ci] = ri
                // Persistence runs asynchronously, so the database lags briefly behind
                // radioInfoMap.
                upsert(ri)
            }
        } else {
            radioInfoMap[logVO.ci] = ri
            upsert(ri)
        }
    }

    private fun upsert(ri: RadioInfoEntity) {
        val dao = MyApplication.database.radioInfoDao()
        val mainScope = CoroutineScope(Dispatchers.Main)
        mainScope.launch {
            withContext(Dispatchers.Default) {
                dao.upsert(ri)
            }
        }
    }

    /**
     * This is called once per location update and redraws only on a cell change; the line to the
     * current position is redrawn on every call.
     */
    fun drawMlsCells(
            context: Context,
            latlng: LatLng,
            logVO: LogVO,
            mMap: GoogleMap
    ) {
        val cellId: CellId
        // 同じcellはなにもしない。
        if (lastCell != logVO.ci) {
            // 違うときはクリア
            removeMls()
            // lastCell is set before the MNC check, so later calls for the same non-11 cell go
            // straight to the else branch.
            lastCell = logVO.ci
            // MNC 11のみ
            if (logVO.mncString != "11") {
                return
            }
            // 最も良い電波の点を記録する
            calcBestRadioPoint(logVO)
            // ci divided by 4194304 is ci shifted right 22 bits. Example: ci=327681 gives 0 (not
            // 62), and (ci/256) and 0x3fff = 1280 < 5000, so the cell is integrated.
            cellId = CellId(logVO.ci)
            // MLS統合型か
            // 識別子3が62のときは非統合型
            val isIntegrated = if ((logVO.ci / 4194304).toInt() == 62) {
                // 識別子3==62
                false
            } else {
                (((logVO.ci / 256) and 0x3fff) < 5000)
            }
            // 処理範囲指定
            val ciRange = if (isIntegrated) {
                // A range of three ids starting at ci minus sector3; with sector3=1, ci=327681
                // gives 327680..327682.
                val cellidBase = logVO.ci - cellId.sector3
                cellidBase..(cellidBase + 2)
            } else {
                logVO.ci..(logVO.ci)
            }
            val brpList = mutableListOf<MlsCellInfo>()
            val mlsList = mutableListOf<MlsCellInfo>()
            // At most three ids are checked, so mlsList never holds more than three entries and
            // the when below covers every non-empty case.
            for (ci in ciRange) {
                // RadioInfoが入っていたらそれをMlsCellInfoに偽装して代入
                val ri = radioInfoMap[ci]
                if (ri != null) {
                    val mci = MlsCellInfo(ri.lat.toDouble(), ri.lon.toDouble(), 0, ri.cid)
                    brpList.add(mci)
                } else {
                    // ダウンロードしたMLSから検索
                    if (cidMap.containsKey(ci)) {
                        val o = cidMap[ci]!!
                        mlsList.add(o)
                    }
                }
            }
            // 両方にあったらBreath Point を優先
            mlsList.addAll(brpList)
            // mlsListがあれば描画開始
            if (mlsList.isNotEmpty()) {
                // mlsLLのリセット
                mlsLL = null
                // In the single-entry case a recorded point sets only the line target, with no
                // marker drawn.
                when (mlsList.size) {
                    1 -> {
                        if (brpList.isEmpty()) {
                            // Draw MLS
                            drawMlsCells1(cellId, mlsList)
                        } else {
                            // Breath Point
                            mlsLL = LatLng(brpList[0].lat, brpList[0].lon)
                        }
                    }
                    2 -> {
                        // Draw MLS (2 cells)
                        drawMlsCells2(context, cellId, mlsList)
                    }
                    3 -> {
                        // Draw MLS (3 cells)
                        drawMlsCells3(context, cellId, mlsList)
                    }
                }
                // mlsListにはBreathPointのデータも存在しているので
                // 実CellIdが1個でもBreathPointがあれば見つかっていることになる
                if (brpList.size == 1 && mlsList.size == 1) {
                    // Here foundMlsLLs stays null, because removeMls cleared it and the
                    // recorded-point branch does not set it.
                    foundMlsLLs = null
                }
            }
        } else {
            // Remove Lines connecting Current Loc and Mls Location
            mlsLocLine?.remove()
            // Only the current-location line is removed; the cell drawing stays until the cell
            // changes.
            mlsLocLine = null
        }
        // Current Location と MLS Location の Line
        if (mlsLL != null) {
            // On a new cell removeMls already removed the old line; on the same cell it was
            // removed just above, so only one line exists at a time.
            mlsLocLine = mMap.addPolyline(
                    PolylineOptions()
                            .add(latlng, mlsLL)
                            .color(
                                    ContextCompat.getColor(context, R.color.colorCurrToCellLine)
                            )
            )
        }
    }

    private fun drawMlsCells1(cellId: CellId, mlsList: MutableList<MlsCellInfo>) {
        val app = MyApplication.instance
        // Single Cell
        val cellInfo = mlsList[0]
        val mlsCi = CellId(cellInfo.cell)
        // Red means the entry has the same sector as the serving cell, and orange means another
        // sector of the group.
        val color = if (cellId.sector == mlsCi.sector) {BitmapDescriptorFactory.HUE_RED } else {BitmapDescriptorFactory.HUE_ORANGE}
        val ll = LatLng(cellInfo.lat, cellInfo.lon)
        // The high z-index draws this marker above markers with lower z-index values.
        mlsMarker = app.mMap.addMarker(
            MarkerOptions().position(ll)
                .title("${mlsCi.eNB}-${mlsCi.sector}")
                .icon(BitmapDescriptorFactory.defaultMarker(color))
                .zIndex(4000f)
        )
        mlsLL= ll
        foundMlsLLs = listOf(ll)
    }

    private fun drawMlsCells2(context: Context, cellId: CellId, mlsList: MutableList<MlsCellInfo>) {
        val app = MyApplication.instance
        val mlsLL0 = LatLng(mlsList[0].lat, mlsList[0].lon)
        val mlsLL1 = LatLng(mlsList[1].lat, mlsList[1].lon)
        // 2つのセクタ番号の差から3点目を置く向きを決める
        val diffS3 = CellId(mlsList[0].cell).sector3 - CellId(mlsList[1].cell).sector3
        // pull is true when the second sector follows the first cyclically: for example (0, 1)
        // gives -1 and (2, 0) gives 2, while (1, 0) gives 1 and is false.
        val pull = diffS3 == -1 || diffS3 == 2
        val ll3 = Utils.getThirdLL(mlsLL0, mlsLL1, pull)
        // A filled triangle with no stroke, whose outline comes from the two polylines.
        mlsPolygon = app.mMap.addPolygon(PolygonOptions()
            .strokeWidth(0f)
            .fillColor(ContextCompat.getColor(context, R.color.colorMlsFill))
            .add(mlsLL0)
            .add(mlsLL1)
            .add(ll3)
        )
        // Line1
        mlsLine1 = app.mMap.addPolyline(
                PolylineOptions().color(ContextCompat.getColor(context,R.color.colorMlsStroke))
                        .add(mlsLL0).add(mlsLL1)
        )
        // Line2 (点線)
        mlsLine2 = app.mMap.addPolyline(
                PolylineOptions().color(ContextCompat.getColor(context,R.color.colorMlsStroke))
                        .pattern(LINE_PATTERN_1)
                        .add(mlsLL0)
                        .add(ll3)
                        .add(mlsLL1)
        )
        // foundMlsLLs includes the computed third point as well as the two known ones.
        foundMlsLLs = listOf(mlsLL0, mlsLL1, ll3)
        for (cellInfo in mlsList) {
            if (cellId.ci == cellInfo.cell) {
                mlsLL= LatLng(cellInfo.lat, cellInfo.lon)
            }
        }
        // Didn't find Sector,  mlsLL = ll3
        if (mlsLL == null) {
            // When no entry exactly matches the serving ci, the computed third point is used as
            // the line target.
            mlsLL = ll3
        }
    }

    private fun drawMlsCells3(context: Context, cellId: CellId, mlsList: MutableList<MlsCellInfo>){
        // 3 Cells
        val app = MyApplication.instance
        val polyOpt = PolygonOptions()
            .strokeColor(ContextCompat.getColor(context, R.color.colorMlsStroke))
            .fillColor(ContextCompat.getColor(context, R.color.colorMlsFill))
        for (cellInfo in mlsList) {
            val ll = LatLng(cellInfo.lat, cellInfo.lon)
            polyOpt.add(ll)
            val mlsCi = CellId(cellInfo.cell)
            // Set Sector
            if (cellId.sector == mlsCi.sector) {
                // Here the match is by sector, not by full ci; if no sector matches, mlsLL stays
                // null and no current-location line is drawn.
                mlsLL = ll
            }
        }
        // The points are copied from the options before the polygon is added, in mlsList order
        // (dataset entries first).
        foundMlsLLs = polyOpt.points.toList()
        mlsPolygon = app.mMap.addPolygon(polyOpt)
    }
}

/*
 * Keeps cell log records in memory, draws a map marker for each record that passes its filters,
 * and appends records to a CSV file in batches. readLog fills logList, and plotAll or rePlot
 * redraw every marker from it. plotAndLog adds one live record, plotting only that record while
 * its cell matches nowCi under equalBs, and otherwise clearing and redrawing everything against
 * the new cell. nowCi and lLogVo carry state between calls. writeCsvLog only queues rows until
 * more than ten are waiting, then appends them all at once.
 */
package jp.valberen.searchrktncell

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.SphericalUtil

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

import jp.valberen.searchrktncell.data.CellId
import jp.valberen.searchrktncell.data.LogVO
import jp.valberen.searchrktncell.util.Utils

class RecordManager {
    /**
     * Every record loaded or added, in arrival order; rePlot takes its last entry as the reference
     * cell.
     */
    private val logList: MutableList<LogVO> = ArrayList()
    private val markerList: MutableList<Marker> = ArrayList()
    /**
     * CSV rows waiting to be appended to the log file.
     */
    private val csvList: MutableList<String> = ArrayList()
    private val excludeTacList : MutableList<Int> = ArrayList()
    /**
     * Reference cell for the equalBs comparison, set by plotAll; it starts as CellId(0).
     */
    private var nowCi = CellId(0)
    /**
     * Copy of the last plotted record, which needPlot compares against. clearMarkers does not
     * reset it, so a redraw compares its first record with the one plotted before.
     */
    private var lLogVo = LogVO()
    var bPlotPartner = true
    var bPlotMyMapCell = true

    companion object {
        private const val TAG = "RecordManager"
        private const val PLOT_DISTANCE_EQ = 30.0f
        private const val PLOT_DISTANCE_NE = 30.0f
    }

    /**
     * toInt does not trim, so "100, 200,x" keeps only 100: " 200" and "x" throw and are dropped
     * silently.
     */
    fun setExcludeTac(excludeTac:String) {
        excludeTacList.clear()
        val ary = excludeTac.split(',')
        for (tac in ary) {
            try {
                excludeTacList.add(tac.toInt())
            } catch (_:Exception) {
            }
        }
    }

    fun readLog(file: File) {
        Utils.readLog(file, logList)
    }

    fun clearMarkers() {
        // If one remove throws, the markers after it stay on the map, but the list is still
        // cleared below.
        try {
            for (marker in markerList) {
                marker.remove()
            }
        } catch (e: Exception) {
            Log.e(TAG, "clearMarkers() " + e.message)
        }
        markerList.clear()
    }

    fun rePlot(mMap: GoogleMap) {
        if (logList.size == 0) {
            return
        }
        clearMarkers()
        val ci = CellId(logList.last().ci)
        plotAll(mMap, ci)
    }

    fun isExcludeTac(tac:Int):Boolean {
        return excludeTacList.contains(tac)
    }

    /**
     * Filters run in order: partner flag, excluded TAC, then the my-map name lookup, which is
     * reached only when bPlotMyMapCell is false.
     */
    private fun needPlotM(logVO:LogVO):Boolean {
        if (!bPlotPartner && logVO.mncString != "11") {
            return false
        }

        if (isExcludeTac(logVO.tac)) {
            return false
        }

        if (bPlotMyMapCell) {
            return true
        }

        val app = MyApplication.getInstance()
        val res = app.myMapManager.getName(logVO.ci, LatLng(logVO.lat, logVO.lng))

        val name = res.first
        // A cell with no registered name is still plotted.
        if (name == null || name == "") {
            return true
        }

        // Only plot cells whose registered name is still tentative
        return name.endsWith('？')
    }

    /**
     * Each record's look depends on equalBs against the ci passed in, so a change of reference
     * cell needs a full redraw.
     */
    fun plotAll(mMap: GoogleMap, ci: CellId) {
        nowCi = ci
        for (logVO in logList) {
            if (!needPlotM(logVO)) {
                continue
            }

            val lci = CellId(logVO.ci)
            val bEqualBs = nowCi.equalBs(lci)
            plot(mMap, logVO, lci, bEqualBs)
        }
    }

    /**
     * The record joins logList whether or not needPlotM lets it be plotted.
     */
    fun plotAndLog(mMap: GoogleMap, logVO: LogVO) {
        val ci = CellId(logVO.ci)
        val bEqualBs = nowCi.equalBs(ci)
        if (bEqualBs) {
            if (needPlotM(logVO)) {
                plot(mMap, logVO, ci, bEqualBs)
            }
            logList.add(logVO)
        } else {
            clearMarkers()
            logList.add(logVO)
            plotAll(mMap, ci)
        }
    }

    /**
     * Builds an 11-field row, or a 16-field row when debug data is present.
     */
    fun writeCsvLog(logVO: LogVO, logFile: File) {
        val s : String
        if (logVO.debug == null) {
            s =
                "${logVO.epoch}," +
                "${logVO.lat},${logVO.lng}," +
                "${logVO.mccString},${logVO.mncString}," +
                "${logVO.tac},${logVO.ci}," +
                "${logVO.rsrp},${logVO.bw},${logVO.ta},${logVO.pci}\n"
        } else {
            s =
                "${logVO.epoch}," +
                "${logVO.lat},${logVO.lng}," +
                "${logVO.mccString},${logVO.mncString}," +
                "${logVO.tac},${logVO.ci}," +
                "${logVO.rsrp},${logVO.bw},${logVO.ta},${logVO.pci}," +
                "${logVO.debug!!.accuracy},${logVO.debug!!.bearing},${logVO.debug!!.bearingAccuracyDegrees}," +
                "${logVO.debug!!.speed},${logVO.debug!!.speedAccuracyMetersPerSecond}\n"
            }
        csvList.add(s)

        val csvCacheCount = 10

        // The file is written on the 11th queued row; until then rows exist only in memory.
        if (csvCacheCount < csvList.size) {
            // The file is opened in append mode, so earlier rows are kept.
            val writer = OutputStreamWriter(
                FileOutputStream(logFile, true),
                Charsets.UTF_8
            ).buffered()
            writer.use {
                for (line in csvList) {
                    writer.write(line)
                }
            }

            // The queue is cleared only after writing succeeds; if writing throws, the rows remain
            // queued.
            csvList.clear()

            Log.i(TAG, "csv保存しました")
        }
    }

    /**
     * A record is plotted when its ci differs from the last plotted one, or when it lies more than
     * 30 m from it. For the same ci, 25 m is skipped and 31 m is plotted. Both constants are 30,
     * so bEqualBs does not change the threshold.
     */
    private fun needPlot(logVO: LogVO, bEqualBs: Boolean):Boolean {
        var bPlot = false
        if (lLogVo.ci != logVO.ci) {
            bPlot = true
        } else {
            val distance = SphericalUtil.computeDistanceBetween(
                LatLng(logVO.lat, logVO.lng),
                LatLng(lLogVo.lat, lLogVo.lng)
            )
            val diffDist = if (bEqualBs) PLOT_DISTANCE_EQ else PLOT_DISTANCE_NE
            if (diffDist < distance) {
                bPlot = true
            }
        }
        return bPlot
    }

    private fun plot(mMap: GoogleMap, logVO: LogVO, ci: CellId, bEqualBs: Boolean) {
        val bPlot = needPlot(logVO, bEqualBs)

        if (bPlot) {
            lLogVo = logVO.copy()
            plotImpl(mMap, logVO, ci, bEqualBs)
        }
    }

    private fun plotImpl(
        mMap: GoogleMap,
        logVO: LogVO,
        ci: CellId,
        bEqualBs: Boolean
    ) {
        val latlng = LatLng(logVO.lat, logVO.lng)
        val bitmap = createBitmap(logVO.rsrp, ci.sector3, logVO.ta, bEqualBs)
        val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)

        val title = logVO.tac.toString() + " 　" + ci.eNB + "-" + ci.sector
        val snippet = "RSRP:" + logVO.rsrp + " TA:" + logVO.taStr()

        // A lower TA draws on top. With equalBs and TA 5 the zIndex is 3994; without equalsBs and
        // TA 5000 it is 1999 - 1999 = 0. For TA from 0 to 1999, equalBs markers stay above the
        // others.
        val zIndex: Float = if (bEqualBs) 3999.0f else 1999.0f
        val taLimited = if (logVO.ta < 2000) {
            logVO.ta
        } else {
            1999
        }
        val option = MarkerOptions()
            .position(latlng)
            .anchor(0.5f, 0.5f)
            .title(title)
            .snippet(snippet)
            .icon(bitmapDescriptor)
            .alpha(0.8f)
            .zIndex(zIndex - taLimited)

        val marker = mMap.addMarker(option)
        // A null marker is neither tagged nor tracked, so clearMarkers cannot remove it.
        if (marker == null) {
            return
        }
        marker.tag = logVO
        markerList.add(marker)
    }

    /**
     * Draws a 48 px icon coloured by Utils.calcColor. TA 0 gives a square, TA 1 a diamond, and any
     * other value a circle of radius 24/1.4, about 17.1 px.
     */
    private fun createBitmap(rsrp: Int, sector3: Int, ta: Int, bEqualBs: Boolean): Bitmap {
        val size = 48
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val paint = Paint()
        paint.isAntiAlias = true

        val ltColor = Utils.calcColor(rsrp, sector3, bEqualBs)
        paint.color = ltColor
        when (ta) {
            0 -> {
                canvas.drawRect(0f, 0f, size.toFloat(), size.toFloat(), paint)
            }

            1 -> {
                val half = size / 2f
                val path = Path()
                path.moveTo(half, 0f)
                path.lineTo(size.toFloat(), half)
                path.lineTo(half, size.toFloat())
                path.lineTo(0f, half)
                canvas.drawPath(path, paint)
            }

            else -> {
                val half = size / 2f
                val radius = half / 1.4f
                canvas.drawCircle(half, half, radius, paint)
            }
        }

        // The TA number is drawn only for 0 to 1282, at 33.6 px text size.
        if (0 <= ta && ta < 1283) {
            val app = MyApplication.getInstance()

            val taStr = ta.toString()
            val taPaint =
                Paint()
            taPaint.isAntiAlias = true
            taPaint.color = ContextCompat.getColor(app, R.color.colorTaText)
            taPaint.textAlign = Paint.Align.CENTER
            taPaint.textSize = size * 0.7f

            val xPos = canvas.width / 2f
            // Subtracting half of ascent plus descent from the centre line centres the glyphs
            // vertically.
            val yPos =
                canvas.height / 2f - (taPaint.descent() + taPaint.ascent()) / 2

            canvas.drawText(taStr, xPos, yPos, taPaint)
        }

        return bitmap
    }
}

/*
 * Replays a list of LogVO entries as simulated cell readings for debugging, loaded either from a
 * log file or from a fixed in-code list. init must run before getLog, and isAvailable reports
 * whether anything was loaded. Each getLog call appends one entry to the caller's list. It skips
 * entries that repeat the previous cell without moving far enough, and wraps to the start after
 * the last entry. The index, last cell and last position persist between calls.
 */
package jp.valberen.searchrktncell

import android.util.Log

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil

import jp.valberen.searchrktncell.data.LogVO
import jp.valberen.searchrktncell.util.Utils

class DebugCellInfo {
  companion object {
    const val DEBUG_CELL_INFO_ENABLE = false
    const val DISABLE_RADIO_INFO   = false
    private const val DEBUG_LOAD_LOG_FILENAME  = ""
    private const val DEBUG_TRACE_LOG_START_INDEX: Int     =  0
    private const val DISTANCE         : Float   = 20.0f            // プロットする距離の閾値[m]
    const val USE_GPS_LOG          = false
    /**
     * Not const, because init sets it to 5000 when the in-code list is used.
     */
    var INTERVAL_MS                = 1000L

    private const val TAG = "DebugCellInfo"
  }
  private val  logList = mutableListOf<LogVO>()
  private var        debugCellIndex  = DEBUG_TRACE_LOG_START_INDEX
  private var        lastCid         = 0L
  private var        lastll          = LatLng(0.0, 0.0)

  fun init() {
    // With a configured filename the entries come from that log file; otherwise the list is
    // rebuilt from the fixed entries below.
    if(DEBUG_LOAD_LOG_FILENAME != ""){
      val file = Utils.createLogFileObj(MyApplication.getInstance(), DEBUG_LOAD_LOG_FILENAME)
      Utils.readLog(file, logList)
    }else {
      logList.clear()
      logList.add(LogVO(0,35.71511,139.51274,"440","11",13315,71679751,-88,20000,24,15))
      logList.add(LogVO(0,35.71511,139.51274,"440","11",212,71303169,-88,20000,0,1))
      logList.add(LogVO(0,35.71511,139.51274,"440","11",65408,72583170,-88,20000,1,492))
      logList.add(LogVO(0,35.71511,139.51274,"440","11",13315,73863171,-88,20000,2,404))
      logList.add(LogVO(0,35.71511,139.51274,"440","11",114,75143171,-88,20000,2,480))
      logList.add(LogVO(0,35.71511,139.51274,"440","11",212,71303169,-88,20000,0,390))
      logList.add(LogVO(0,35.71511,139.51274,"440","11",212,71303169,-88,20000,0,333))
      logList.add(LogVO(0,35.71511,139.51274,"440","11",63488,260046849,-88,20000,0,481))
      logList.add(LogVO(0,35.71511,139.51274,"440","11",11266,89104388,-88,20000,0,194))
      logList.add(LogVO(0,35.71511,139.51274,"440","11",10241,59984897,-88,20000,0,120))
      INTERVAL_MS = 5000
    }
  }

  fun isAvailable(): Boolean {
    return logList.size != 0
  }

  fun getLog(outListLogVO: MutableList<LogVO>) {
    if(logList.size == 0){
      return
    }
    // Wraps to the first entry once the index has passed the end.
    if(logList.size <= debugCellIndex)
      debugCellIndex = 0  // loop play
    // Moves to the first entry from the current index that is a different cell from the last
    // emitted one, or the same cell more than DISTANCE metres away. If none qualifies, the index
    // is left unchanged and that entry is emitted anyway.
    loop@ for(i in debugCellIndex until logList.size){
      if(lastCid != logList[i].ci){
        debugCellIndex = i
        break@loop
      }else{
        val dist = SphericalUtil.computeDistanceBetween(LatLng(logList[i].lat, logList[i].lng), lastll)
        if(DISTANCE < dist){
          debugCellIndex = i
          break@loop
        }
      }
    }
    val logVO = logList[debugCellIndex]
    lastll = LatLng(logVO.lat, logVO.lng)
    lastCid = logVO.ci
    outListLogVO.add(logVO)
    Log.i(TAG, "debugCellIndex:${debugCellIndex}")
    // The next call starts searching after the emitted entry.
    ++debugCellIndex
  }
}

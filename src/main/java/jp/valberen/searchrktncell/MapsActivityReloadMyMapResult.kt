/*
 * Finishes the reload of one my-map slot. On "OK" it plots that slot's placemarks on app.mMap,
 * gives lcidView the parsed KML array and resets prevDisplayedLogVO. Any other result string is
 * shown as a toast. In both cases the result is logged and the given progress bar is hidden.
 */
package jp.valberen.searchrktncell

import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import jp.valberen.searchrktncell.util.Utils

/**
 * マイマップリロード処理の終了
 * Termination of My Map reloading process
 */
internal suspend fun MapsActivity.reloadMyMapResult(result: String, app: MyApplication, index: Int, pBarMyMap: ProgressBar) {
    if (result == "OK") {
        app.myMapManager.plotAllPlacemarks(index, app.mMap)
        val bPlotMyMapCell = Utils.getPreferenceBoolean("plotMyMapCell", true)
        // With the plotMyMapCell preference off (it defaults to true), the record manager is
        // initialized and its records are plotted again on app.mMap.
        if (!bPlotMyMapCell) {
            initRecordManager()
            app.recordManager.rePlot(app.mMap)
        }
        app.lcidView.setMymap(app.myMapManager.kmlParserAry)
        prevDisplayedLogVO = null  // 直前に表示したログをリセット
    } else {
        Toast.makeText(app.applicationContext, result, Toast.LENGTH_SHORT).show()
    }
    Log.i(localClassName, "reloadMyMap $index result $result")
    // This runs on success and on failure, so the bar is hidden after every reload.
    pBarMyMap.visibility = View.INVISIBLE
}

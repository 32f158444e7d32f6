/*
 * Reloads every my-map slot in index order. Each key that passes Utils.checkMyMapMid goes to
 * reloadMyMap with its index and the bReload flag. Any other key has its progress bar hidden and
 * its slot cleared.
 */
package jp.valberen.searchrktncell

import android.view.View
import android.widget.ProgressBar
import jp.valberen.searchrktncell.util.Utils

/**
 * マイマップを全部再読み込み
 * ループして個別に再読み込み
 */
internal suspend fun MapsActivity.reloadAllMyMaps(app: MyApplication, bReload: Boolean) {
    val myMapUrlKeys = app.myMapManager.myMapUrlKeys
    val myMapCount = myMapUrlKeys.size
    // The index i picks the key, the progress bar in pBarMyMapAry and the slot cleared in
    // myMapManager, so pBarMyMapAry needs at least as many entries as there are keys.
    for (i in 0 until myMapCount) {
        val myMapUrlKey = myMapUrlKeys[i]
        val bValid = Utils.checkMyMapMid(myMapUrlKey)
        if (bValid) {
            reloadMyMap(i, myMapUrlKey, bReload)
        } else {
            findViewById<ProgressBar>(pBarMyMapAry[i]).visibility = View.INVISIBLE
            app.myMapManager.clearMyMap(i)
        }
    }
}

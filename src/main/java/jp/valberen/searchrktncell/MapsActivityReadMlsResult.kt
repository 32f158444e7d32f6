package jp.valberen.searchrktncell

import android.util.Log
import android.widget.Toast

/**
 * 読み込み結果を通知してログに出力する
 * Shows the read result and writes it to the log
 */
internal suspend fun MapsActivity.readMlsResult(result: String): Int {
    // "OK" is only logged, never shown as a toast.
    if (result != "OK") {
        val myApp = MyApplication.getInstance()
        Toast.makeText(myApp.applicationContext, result, Toast.LENGTH_SHORT).show()
    }
    return Log.i(localClassName, result)
}

/*
 * Sets or clears the window's FLAG_KEEP_SCREEN_ON from the keepScreenOn preference, which is "ON",
 * "OFF" or "POWER" and defaults to "OFF". setScreenOn() applies the preference directly. In
 * "POWER" mode it reads the current battery intent. onReceive acts only in "POWER" mode and passes
 * each broadcast intent to the same plugged check.
 */
package jp.valberen.searchrktncell

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.view.Window
import android.view.WindowManager
import jp.valberen.searchrktncell.util.Utils

/**
 * 電源BroadcastReceiver
 * 画面表示オプションを設定から参照してスクリーンON/OFFする
 */
class PowerConnectionReceiver(private val context: Context,
                              private val window: Window) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val keepScreenOn = Utils.getPreferenceString("keepScreenOn", "OFF")
        // In "ON" or "OFF" mode a broadcast changes nothing, and the flag stays as last set.
        if (keepScreenOn == "POWER") setScreenOn(intent)
    }

    fun setScreenOn() {
        val keepScreenOn = Utils.getPreferenceString("keepScreenOn", "OFF")
        // A value that matches no branch leaves the flag unchanged.
        when (keepScreenOn) {
            "ON" -> {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            "OFF" -> {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            "POWER" -> {
                val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                // A null receiver registers nothing. The call just returns the sticky
                // ACTION_BATTERY_CHANGED intent, or null if there is none.
                val batteryStatus: Intent? = context.registerReceiver(null, iFilter)
                setScreenOn(batteryStatus)
            }
        }
    }

    // 充電情報を処理
    private fun setScreenOn(batteryStatus: Intent?) {
        if (batteryStatus == null) return  // 電池情報が取れなければ無処理
        // EXTRA_PLUGGED is nonzero for AC, USB or wireless power. If the extra is missing, the
        // default 0 counts as unplugged.
        val plugged: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        if (plugged == 0) {  // 電源未接続ならスクリーンオン維持を解除
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {  // つなげたらスクリーンオン維持
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

}

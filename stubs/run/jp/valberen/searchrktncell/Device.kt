// スタブ: 端末 (GPS と無線) の代わり。読み取りを Robolectric の ShadowLocationManager と
// ShadowTelephonyManager に流す。起動ランナー (AppRunner) とテストが使う。
package jp.valberen.searchrktncell

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import java.time.Duration

object Device {
    /** ドライブファイルの1行: lat,lng,mcc,mnc,tac,ci,pci,rsrp,ta,earfcn,bandwidth(kHz) */
    data class Reading(
        val lat: Double, val lng: Double, val mcc: String, val mnc: String, val tac: Int, val ci: Int,
        val pci: Int, val rsrp: Int, val ta: Int, val earfcn: Int, val bandwidth: Int,
    )

    fun parse(line: String): Reading {
        val c = line.split(',').map { it.trim() }
        return Reading(c[0].toDouble(), c[1].toDouble(), c[2], c[3], c[4].toInt(), c[5].toInt(),
            c[6].toInt(), c[7].toInt(), c[8].toInt(), c[9].toInt(), c[10].toInt())
    }

    fun grantPermissions(app: Application) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE)
    }

    /** 位置と登録中の LTE セルを設定する (cell が null なら圏外) */
    fun feed(context: Context, lat: Double, lng: Double, cell: Reading?) {
        val info = cell?.let {
            CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(it.mcc).setMnc(it.mnc)
                    .setTac(it.tac).setCi(it.ci).setPci(it.pci).setEarfcn(it.earfcn).setBandwidth(it.bandwidth).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder()
                    .setRsrp(it.rsrp).setTimingAdvance(it.ta).build())
                .build()
        }
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setAllCellInfo(listOfNotNull(info))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    fun feed(context: Context, r: Reading) = feed(context, r.lat, r.lng, r)

    /** 1周期 (DebugCellInfo.INTERVAL_MS) 進め、別スレッドの処理にも時間を与える */
    fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DebugCellInfo.INTERVAL_MS))
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

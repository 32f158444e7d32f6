// スタブ: netmonster-core の代用品 (配布されていないため)。
// TelephonyManager.allCellInfo (LTE / NR / WCDMA) をアプリが読む ICell モデルに変換する。アプリが呼ぶメンバーのみ。
package cz.mroczis.netmonster.core

import android.content.Context
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr
import android.telephony.TelephonyManager
import cz.mroczis.netmonster.core.model.Network
import cz.mroczis.netmonster.core.model.band.BandLte
import cz.mroczis.netmonster.core.model.cell.CellLte
import cz.mroczis.netmonster.core.model.cell.CellNr
import cz.mroczis.netmonster.core.model.cell.CellWcdma
import cz.mroczis.netmonster.core.model.cell.ICell
import cz.mroczis.netmonster.core.model.connection.NoneConnection
import cz.mroczis.netmonster.core.model.connection.PrimaryConnection
import cz.mroczis.netmonster.core.model.signal.SignalLte
import cz.mroczis.netmonster.core.model.signal.SignalNr
import cz.mroczis.netmonster.core.model.signal.SignalWcdma

class NetMonster(private val context: Context) {

    fun getCells(): List<ICell> {
        val tm = context.getSystemService(TelephonyManager::class.java)
        return tm.allCellInfo.orEmpty().mapNotNull { convert(it) }
    }

    private fun Int.valid(): Int? = if (this == Int.MAX_VALUE) null else this
    private fun Long.valid(): Long? = if (this == Long.MAX_VALUE) null else this

    /**
     * Other CellInfo types, such as GSM or CDMA, give null here and getCells drops them, whereas
     * netmonster-core maps them to its own cell classes.
     */
    private fun convert(info: CellInfo): ICell? {
        val status = if (info.isRegistered) PrimaryConnection() else NoneConnection()
        return when (info) {
            is CellInfoLte -> {
                val id = info.cellIdentity
                val eci = id.ci.valid()
                CellLte(
                    network = Network.of(id.mccString, id.mncString),
                    eci = eci, enb = eci?.div(256), cid = eci?.rem(256),
                    tac = id.tac.valid(), pci = id.pci.valid(), bandwidth = id.bandwidth.valid(),
                    band = id.earfcn.valid()?.let { BandLte(it) },
                    signal = SignalLte(info.cellSignalStrength.rsrp.valid()?.toDouble(),
                        info.cellSignalStrength.timingAdvance.valid()),
                    connectionStatus = status)
            }
            is CellInfoNr -> {
                val id = info.cellIdentity as CellIdentityNr
                CellNr(Network.of(id.mccString, id.mncString), id.nci.valid(), id.pci.valid(),
                    SignalNr((info.cellSignalStrength as CellSignalStrengthNr).dbm.valid()), status)
            }
            is CellInfoWcdma -> {
                val id = info.cellIdentity
                val ci = id.cid.valid()
                CellWcdma(Network.of(id.mccString, id.mncString), id.lac.valid(), ci, ci?.rem(65536), ci?.div(65536),
                    SignalWcdma(info.cellSignalStrength.dbm.valid()), status)
            }
            else -> null
        }
    }
}

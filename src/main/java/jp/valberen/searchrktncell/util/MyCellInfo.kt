/*
 * Extension properties that read a generation number, network codes, area code, cell id, physical
 * cell id, bandwidth, signal level and timing advance from LTE, NR or WCDMA CellInfo objects. Each
 * property branches on the concrete subclass, and on the SDK level where the API differs. The
 * numeric properties return the type's maximum value when no branch matches. The two String
 * properties turn that sentinel into "-" for display.
 */
package jp.valberen.searchrktncell.util

import android.os.Build
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr

// CellInfoの種類(LTE/NR/WCDMA)ごとに共通の値を取り出す拡張プロパティ
// 値が取れない場合はInt/Longの最大値を返す

val CellInfo.gen: Int get() {
    // Branch order decides the result: an NR cell on a device below Q misses the NR branch and
    // falls through to 2, like any other unmatched type.
    return when {
        this is CellInfoLte -> 4
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this is CellInfoNr -> 5
        this is CellInfoWcdma -> 3
        else -> 2
    }
}
val CellInfo.mccString: String get() {
    var ret = "";
    // From P onward the identity gives the codes as strings; before P only the integer mcc is read
    // and converted, and NR is never checked there because it needs Q.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        if (this is CellInfoLte) {
            ret = this.cellIdentity.mccString;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this is CellInfoNr) {
            // CellInfoNr exposes its identity as the generic CellIdentity type, so it must be cast
            // to reach the NR-specific getters.
            ret = (this.cellIdentity as CellIdentityNr).mccString;
        } else if (this is CellInfoWcdma) {
            ret = this.cellIdentity.mccString;
        }
    } else {
        if (this is CellInfoLte) {
            ret = this.cellIdentity.mcc.toString();
        } else if (this is CellInfoWcdma) {
            ret = this.cellIdentity.mcc.toString();
        }
    }

    return ret
}


    val CellInfo.mncString: String get() {
        var ret = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (this is CellInfoLte) {
                ret = this.cellIdentity.mncString
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this is CellInfoNr) {
                ret = (this.cellIdentity as CellIdentityNr).mncString
            } else if (this is CellInfoWcdma) {
                ret = this.cellIdentity.mncString
            }
        } else {
            if (this is CellInfoLte) {
                ret = this.cellIdentity.mnc.toString()
            } else if (this is CellInfoWcdma) {
                ret = this.cellIdentity.mnc.toString()
            }
        }
        return ret
    }

    val CellInfo.tac: Int get() {
        // Starts at the sentinel so an unmatched type, such as an NR cell below Q, reports
        // Int.MAX_VALUE.
        var ret = Int.MAX_VALUE
        if (this is CellInfoLte) {
            ret = this.cellIdentity.tac
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this is CellInfoNr) {
            ret = (this.cellIdentity as CellIdentityNr).tac
        } else if (this is CellInfoWcdma) {
            // For WCDMA the location area code fills the same slot as the LTE and NR tracking area
            // code.
            ret = this.cellIdentity.lac
        }
        return ret
    }

    val CellInfo.ci: Long get() {
        var ret = Long.MAX_VALUE
        if (this is CellInfoLte) {
            ret = this.cellIdentity.ci.toLong()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this is CellInfoNr) {
            // The NR cell id is already a Long, while the LTE and WCDMA ids are Ints widened to
            // Long.
            ret = (this.cellIdentity as CellIdentityNr).nci
        } else if (this is CellInfoWcdma) {
            ret = this.cellIdentity.cid.toLong()
        }
        return ret
    }

    val CellInfo.pci: Int get() {
        var ret = Int.MAX_VALUE
        if (this is CellInfoLte) {
            ret = this.cellIdentity.pci
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this is CellInfoNr) {
            ret = (this.cellIdentity as CellIdentityNr).pci
        } else if (this is CellInfoWcdma) {
            ret = this.cellIdentity.psc
        }
        return ret
    }

    // LTE以外では帯域幅の情報なし
    // 帯域幅が取得できない場合はEARFCNから推定する
    val CellInfo.bandwidth: Int get() {
        var ret = Int.MAX_VALUE
        if (this is CellInfoLte) {
            var forceEarfcn = Utils.getPreferenceBoolean("bwFromEarfcn", false)
            // With the "bwFromEarfcn" preference on, or below P, the reported bandwidth is skipped
            // and the sentinel forces the EARFCN lookup below.
            ret = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !forceEarfcn) this.cellIdentity.bandwidth else Int.MAX_VALUE
            if (ret == Int.MAX_VALUE) {
                // Only these two EARFCN values map to a bandwidth; any other EARFCN leaves the
                // sentinel in place.
                when (this.cellIdentity.earfcn) {
                    1500 -> ret = 20000
                    1575 -> ret = 5000
                }
            }
        }
        return ret
    }
    // MHz表記で返す
    // 帯域幅の値はKHz表記なので1000で割る
    val CellInfo.bandwidthStr: String get() {
        // Integer division truncates, so 20000 becomes "20MHz" and 1400 would become "1MHz".
        return if (this.bandwidth != Int.MAX_VALUE) "${this.bandwidth / 1000}MHz" else "-";
    }

    // RSRPを返す（NRはCSI-RSRP、WCDMAはdBm）
    val CellInfo.rsrp: Int get() {
        var ret = Int.MAX_VALUE
        if (this is CellInfoLte) {
            ret = this.cellSignalStrength.rsrp
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this is CellInfoNr) {
            // As with the identity, the NR signal strength must be cast to reach csiRsrp.
            ret = (this.cellSignalStrength as CellSignalStrengthNr).csiRsrp
        } else if (this is CellInfoWcdma) {
            ret = this.cellSignalStrength.dbm
        }
        return ret
    }

    // LTEのタイミングアドバンスを返す
    val CellInfo.timingAdvance: Int get() {
        var ret = Int.MAX_VALUE
        if (this is CellInfoLte) {
            ret = this.cellSignalStrength.timingAdvance
        }
        return ret
    }
    // LTEのタイミングアドバンスを文字列で返す
    val CellInfo.timingAdvanceStr: String get() {
        // Every non-LTE cell gets the sentinel from timingAdvance and so shows "-".
        return if (this.timingAdvance != Int.MAX_VALUE) this.timingAdvance.toString() else "-"
    }

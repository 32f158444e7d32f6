/*
 * Holds one logged cell measurement with its position; Jackson fills it, ignoring unknown fields
 * and using defaults for missing ones. The display helpers show Int.MAX_VALUE as a dash, and
 * equalsId compares only identity fields, ignoring time, position, signal and debug data.
 */
package jp.valberen.searchrktncell.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * ログデータのVO
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class LogVO(
        val epoch: Int = 0,     // unix時間
        val lat : Double = 0.0, // 緯度
        val lng : Double = 0.0, // 経度
        val mccString: String? = null,  // 国コード
        val mncString: String? = null,  // 携帯会社識別子
        val tac : Int = 0,      // 位置エリアコード
        val ci  : Long = 0,     // eNodeB + セルセクター番号
        val rsrp: Int = 0,      // RSRP
        val bw  : Int = 0,      // 帯域幅(kHz)
        val ta  : Int = 0,      // Timing Advance
        val pci : Int = 0,      // 物理セルID
        val gen : Int = 4,      // 世代番号
        var debug : DebugVO? = null  // デバッグ用データ
) {
    /** 帯域幅表示用 */
    fun bwStr() : String {
        // Integer division of kHz gives whole MHz, so 20000 becomes 20MHz and 1400 becomes 1MHz.
        return if (bw == Int.MAX_VALUE) "-" else "${bw / 1000}MHz"
    }
    /** TA表示用 */
    fun taStr() : String {
        return if (ta == Int.MAX_VALUE) "-" else "$ta"
    }
    /** PCI表示用 */
    fun pciStr() : String {
        return if (pci == Int.MAX_VALUE) "-" else "$pci"
    }

    /**
     * 識別情報(MCC, MNC, TAC, CI, PCI, 世代)が同一か判定する
     *
     * @param other 対象
     *
     */
    fun equalsId(other: LogVO?): Boolean {
        // Data-class equality covers every field, so fully identical entries return early.
        if (other == this) return true
        other ?: return false
        // The infix and evaluates every comparison; a null MCC or MNC matches only another null.
        return ( (mccString == other.mccString)
            and  (mncString == other.mncString)
            and  (tac       == other.tac)
            and  (ci        == other.ci)
            and  (pci       == other.pci)
            and  (gen       == other.gen))
    }
}

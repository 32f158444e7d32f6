// スタブ: netmonster-core のモデル (Network, 帯域, 信号, 接続状態) の代用品。
package cz.mroczis.netmonster.core.model

class Network(val mcc: String, val mnc: String) {
    companion object {
        fun of(mcc: String?, mnc: String?) = if (mcc != null && mnc != null) Network(mcc, mnc) else null
    }
}

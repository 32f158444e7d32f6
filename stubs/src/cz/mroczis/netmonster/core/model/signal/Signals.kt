// スタブ: netmonster-core の信号モデルの代用品。
package cz.mroczis.netmonster.core.model.signal

/**
 * This stub keeps only RSRP and timing advance; the netmonster-core SignalLte also carries RSSI,
 * RSRQ, CQI and SNR.
 */
class SignalLte(val rsrp: Double?, val timingAdvance: Int?)
class SignalNr(val dbm: Int?)
class SignalWcdma(val dbm: Int?)

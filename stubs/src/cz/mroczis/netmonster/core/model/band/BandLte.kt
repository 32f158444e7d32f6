// スタブ: netmonster-core の LTE バンド情報の代用品。
package cz.mroczis.netmonster.core.model.band

class BandLte(val downlinkEarfcn: Int)

/*
 * Splits a cell number into eNB (ci / 256) and sector (ci % 256).
 */
package jp.valberen.searchrktncell

class CellId(val ci: Int) {
    val eNB: Int = ci / 256 // enbId
    val sector: Int = ci % 256 // Sector
    val sector3: Int = (sector - 1) % 3
    private val grp: Int = (sector - 1) / 3
    /**
     * Sectors 1-3 map to "eNB-1", and sectors 4-6 map to "eNB-4".
     */
    val eNB1: String = eNB.toString() + '-' + (grp * 3 + 1).toString() // Base station Sector1

    fun equalBs(a: CellId): Boolean {
        return a.eNB1 == this.eNB1
    }
}

/*
 * Splits a cell ID into eNB and sector, grouping sectors in threes.
 */
package jp.valberen.searchrktncell.data

class CellId(val ci: Long) {
    val eNB: Long = ci / 256
    val sector: Int = (ci % 256).toInt()
    val sector3: Int = (sector - 1) % 3
    private val grp: Int = (sector - 1) / 3
    /**
     * Example: ci 25605 gives eNB 100, sector 5, key "100-4", shared by sectors 4 to 6.
     */
    private val eNB1: String = "${eNB}-${grp * 3 + 1}"

    fun equalBs(a: CellId): Boolean {
        return (a.eNB1 == this.eNB1)
    }
}

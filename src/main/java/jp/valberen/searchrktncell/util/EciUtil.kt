/*
 * Extracts LTE cell identifiers (ECIs) from free-text memo strings and formats ECI lists back into
 * short text. getEciFromMemo tries each memo pattern in a fixed order and keeps only the ECIs from
 * the first pattern that matches anything. getEnbLcid does the reverse for display. Every ECI is
 * built as eNB × 256 + local cell id.
 */
package jp.valberen.searchrktncell.util

/**
 * EciUtil
 *
 *  ECI util class
 *
 *     主にメモから情報抽出
 *
 */
object EciUtil {
    /**
     * Skips the eNB digits and the one separator character after them, then splits the rest of the
     * match by d2. For "116169-9,15" the tail "9,15" gives 29739264 + 9 and 29739264 + 15, that is
     * 29739273 and 29739279.
     */
    private fun convEciArray(regex : Regex, value: String, d2: Char) : List<Long> {
        val result = mutableListOf<Long>()
        regex.findAll(value).forEach {
            val neNB256 = it.groupValues[1].toLong() * 256
            it.groupValues[0].substring(it.groupValues[1].length + 1).split(d2).forEach { elm ->
                val lcid = if (elm.startsWith(d2)) { elm.substring(1)} else {elm}
                result.add(neNB256 + lcid.toLong())
            }
        }
        return result
    }
    /**
     * Expands an inclusive range from groups 2 and 3, so "116169-9~11" yields lcids 9, 10 and 11.
     * A start above the end yields nothing.
     */
    private fun convEciArray(regex : Regex, value: String) : List<Long> {
        val result = mutableListOf<Long>()
        regex.findAll(value).forEach {
            val neNB256 = it.groupValues[1].toLong() * 256
            val lcidFrom = it.groupValues[2].toInt()
            val lcidTo = it.groupValues[3].toInt()
            var lcid = lcidFrom
            while(lcid <= lcidTo) {
                result.add(neNB256 + lcid)
                lcid++
            }
        }
        return result
    }
    private const val regEnb = "[0-9]{5,7}"
    private const val regLcid = "[0-9]{1,2}"

    // 116169-9,15 のパターン
    private val regexEnbStd = "($regEnb)-($regLcid)(,$regLcid)+\\b".toRegex()

    // 1電波のみの形式
    private val regexEnbStdOne = "($regEnb)-($regLcid)\\b".toRegex()

    // 75864 74-2-4 のパターン
    private val regexEnbAgo = "($regEnb) ($regLcid)(-$regLcid)*\\b".toRegex()

    // 594282-3-4-5 のパターン
    private val regexEnbAdt = "($regEnb)-($regLcid)(-$regLcid)+\\b".toRegex()

    // 116169-9~11 のパターン
    private val regexEnbRange = "($regEnb)-($regLcid)~($regLcid)\\b".toRegex()


    fun getEciFromMemo(value: String) : List<Long> {
        // The order matters because the single-cell pattern also matches the prefix "116169-9" of
        // the range, comma and dash forms. So it is tried last, and the range is tried first. A
        // memo that mixes formats returns only the first kind found.
        var result = convEciArray(regexEnbRange, value)
        if (result.isNotEmpty()) return result
        result = convEciArray(regexEnbStd, value, ',')
        if (result.isNotEmpty()) return result
        result = convEciArray(regexEnbAdt, value, '-')
        if (result.isNotEmpty()) return result
        result = convEciArray(regexEnbAgo, value, '-')
        if (result.isNotEmpty()) return result
        result = convEciArray(regexEnbStdOne, value, ',')
        return result
    }

    fun getEnbLcid(eciList: List<Long>): String {
        var enbLcid = ""
        if (eciList.size == 0) return enbLcid
        val eciFirst = eciList[0]
        val eciLast = eciList[eciList.size-1]

        // More than three ECIs whose last minus first equals size minus one are written as a
        // range. For example, the four ECIs 29739273 to 29739276 give "116169-9~12", while three
        // consecutive ones fall through to the list form.
        if(3 < eciList.size && (eciLast.minus(eciFirst)).toInt() == (eciList.size - 1)) {
            val enb = eciFirst / 256
            val lcidFirst = eciFirst % 256
            val lcidLast = eciLast % 256
            enbLcid = "${enb}-${lcidFirst}~${lcidLast}"
        } else {
            // ECIs in a row that share an eNB are joined with commas, and each change of eNB
            // starts a space-separated group, as in "116169-9,15 116170-1".
            var lastEnb = -1L
            eciList.forEach { eci ->
                val enb = eci / 256
                val lcid = eci % 256
                enbLcid = if (enbLcid == "") { "${enb}-${lcid}"
                } else if (lastEnb != enb) { "$enbLcid ${enb}-${lcid}"
                } else { "$enbLcid,${lcid}" }
                lastEnb = enb
            }
        }
        return enbLcid
    }
}

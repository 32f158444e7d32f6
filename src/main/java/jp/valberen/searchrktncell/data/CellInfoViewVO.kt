package jp.valberen.searchrktncell.data

/**
 * rsrp and bgColor are nullable; the three display strings are not.
 */
data class CellInfoViewVO(
        // RSRP
        val rsrp: Int?,
        // 表示文字列
        val l1: String,
        // 表示文字列
        val l2: String,
        // 表示文字列
        val r : String,
        // 背景色
        val bgColor: Int?)

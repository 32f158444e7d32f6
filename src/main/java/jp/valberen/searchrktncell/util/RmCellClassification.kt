/*
 * Turns LTE identifiers (TAC, eNB, PCI) into a prefecture or area label, a cell-kind label and a
 * type number, and maps type numbers to display colors. The type numbers from getTacInfo,
 * getEnbInfo and getPciInfo index rmColorAry: 0 macro (white), 1 pico, 2 indoor, 3 Casa/femto, 4
 * mobile, 5 mini macro and 6 satellite. getColor turns a type into Color.WHITE or a color resource
 * id, and getFgBgColor resolves that into a background and foreground pair.
 */
package jp.valberen.searchrktncell.util

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import jp.valberen.searchrktncell.R

class RmCellClassification {
    companion object {

        /**
         * These TACs get a fixed area label, and only 0xf800 also sets a non-zero type (4).
         */
        private val rmTacSpecialMap = mapOf(
            111 to "京浜 内陸",
            112 to "京浜 湾岸",
            113 to "城西",
            114 to "埼京線~西武池袋線",
            211 to "山手線 東京~大塚",
            212 to "山手線 有楽町~恵比寿",
            213 to "山手線 池袋~渋谷",
            214 to "山手線 内側",
            311 to "大宮+埼京線の東",
            312 to "千葉都会",
            313 to "城東の南",
            314 to "城東の北",
            25511 to "大阪 北",
            25512 to "大阪 南",
            25513 to "神戸",
            25514 to "京都",
            25601 to "三重県",
            25602 to "三重県",
            33411 to "名古屋",
            55555 to "杉並世田谷",
            55556 to "夢の島",
            0xf800 to "移動局",
        )
        /**
         * Indexed by tac / 1000 in getTacInfo.
         */
        private val rmTacPrefAry = listOf(
            "？", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県",
            "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都下", "？",
            "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県",
            "岐阜県", "静岡県", "愛知県", "名阪？", "滋賀県", "京都府", "大阪府",
            "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県",
            "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "？", "佐賀県",
            "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県"
        )
        /**
         * Indexed by (tac - 0xf9e0) / 0x20, so each entry covers one block of 32 TAC values.
         */
        private val rmTacFemtoPrefAry = listOf(
            "東京都", "千葉県", "埼玉県", "神奈川県", "群馬県", "新潟県", "山梨県",
            "長野県", "茨城県", "栃木県", "北海道", "青森県", "岩手県", "宮城県",
            "秋田県", "山形県", "福島県", "静岡県", "愛知県", "三重県", "岐阜県",
            "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "滋賀県", "富山県",
            "石川県", "福井県", "鳥取県", "島根県", "岡山県", "広島県", "山口県",
            "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県",
            "大分県", "宮崎県", "鹿児島県", "沖縄県"
        )

        /**
         * Indexed by eNB / 0x4000, the bits above the low 14.
         */
        private val rmEnbPrefAry = listOf(
            "？県", "北海道", "北海道？", "北海道？", "北海道？", "北海道？", "青森県",
            "秋田県", "岩手県", "宮城県", "山形県", "福島県", "新潟県", "長野県", "群馬県",
            "栃木県", "茨城県", "東京都", "東京都？", "千葉県", "神奈川県", "埼玉県",
            "愛知県", "静岡県", "山梨県", "岐阜県", "三重県", "大阪府", "大阪府？", "和歌山県",
            "奈良県", "京都府", "石川県", "富山県", "滋賀県", "福井県", "兵庫県",
            "広島県", "山口県", "島根県", "鳥取県", "岡山県", "香川県", "徳島県", "高知県",
            "愛媛県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県",
            "沖縄県", "鹿児島県"
        )
        /**
         * Holds one ARGB value (Color.WHITE) together with resource ids, and getFgBgColor tells
         * them apart by comparing with Color.WHITE.
         */
        private val rmColorAry = listOf(
            Color.WHITE,
            R.color.colorPicoCellBg,
            R.color.colorIndoorCellBg,
            R.color.colorFemtoCellBg,
            R.color.colorMobileCellBg,
            R.color.colorMiniMacroCellBg,
            R.color.colorSatelliteCellBg,
        )

        /**
         * This list runs parallel to rmEnbTypeNumAry: the name at index i has color type
         * rmEnbTypeNumAry[i]. So index 1 "Casa" gives 3, and index 3 "ピコセル" gives 1.
         */
        private val rmEnbTypeNameAry = listOf("マクロセル", "Casa", "屋内局", "ピコセル",
            "移", "ミニマクロ", "衛星局"
        )
        private val rmEnbTypeNumAry = listOf(0, 3, 2, 1,
            4, 5, 6
        )

        fun getTacInfo(tac:Int) : Pair<String, Int> {
            var typeNum = 0
            val tacPrefType = if( rmTacSpecialMap.containsKey(tac)) {
                typeNum = if(tac == 0xf800) 4 else 0
                rmTacSpecialMap[tac]
            } else if (0xf9e0 <= tac) {
                // 0xf9e0 = 63968
                val tacPrefNum = (tac - 0xf9e0) / 0x20
                typeNum = 3 // Casa
                // For example, tac 0xfa20 (64032) gives (64032 - 63968) / 32 = 2, so the label is
                // "埼玉県,Casa". Blocks past the end of the list give "Casa?".
                if (tacPrefNum < rmTacFemtoPrefAry.size) rmTacFemtoPrefAry[tacPrefNum]+",Casa" else "Casa?"
            } else {
                // For example, 13005 / 1000 = 13 gives "東京都下", and a quotient past the end of the
                // list falls back to "？" at index 0.
                val rmTacPrefNum = if(rmTacPrefAry.size <= (tac / 1000)) 0 else tac / 1000
                rmTacPrefAry[rmTacPrefNum]
            }
            return Pair(tacPrefType.toString(), typeNum)
        }

        fun getEnbInfo(eNB:Long): Pair<String, Int> {
            val eNBprefNum = (eNB / 0x4000).toInt()
            val typeNum: Int
            val eNBPrefAndType = if (eNBprefNum == 62) {
                typeNum = 4
                "移動局"
            } else {
                // A prefecture index past the end of the list falls back to "？県".
                val eNBPref =  if (rmEnbPrefAry.size <= eNBprefNum) rmEnbPrefAry[0] else rmEnbPrefAry[eNBprefNum]
                val eNBlow14bit = eNB and 0x3fff
                // The low 14 bits range from 0 to 16383, so dividing by 5000 gives 0 to 3. Within
                // the first band, 4000 to 4599 become mini macro (5) and 4600 to 4999 satellite
                // (6). For eNB 116169, 116169 / 16384 = 7 gives "秋田県", and the low bits 1481 give
                // a macro cell, so the result is ("秋田県,マクロセル", 0).
                var tn = (eNBlow14bit / 5000).toInt()
                if (tn == 0 && 4000 <= eNBlow14bit) {
                    tn = if (eNBlow14bit < 4600) 5 else 6
                }
                val eNBType = rmEnbTypeNameAry[tn]
                typeNum = tn
                "$eNBPref,$eNBType"
            }
            return Pair(eNBPrefAndType, rmEnbTypeNumAry[typeNum])
        }

        fun getPciInfo(pci:Int): Pair<String, Int> {
            val pciTypeName: String
            val pciTypeNum: Int
            // PCI bands below 504 map to cell kinds. Int.MAX_VALUE marks an unknown PCI, and it
            // shares type 3 with every value outside the bands.
            if (0 <= pci && pci < 380) {
                pciTypeName = "マクロセル"
                pciTypeNum = 0
            } else if (380 <= pci && pci < 404) {
                pciTypeName = "ピコセル"
                pciTypeNum = 1
            } else if (404 <= pci && pci < 480) {
                pciTypeName = "屋内局"
                pciTypeNum = 2
            } else if (480 <= pci && pci < 492) {
                pciTypeName = "ピコセル"
                pciTypeNum = 1
            } else if (492 <= pci && pci < 504) {
                pciTypeName = "Casa"
                pciTypeNum = 3
            } else if (pci == Int.MAX_VALUE) {
                pciTypeName = "不明"
                pciTypeNum = 3
            } else {
                pciTypeName = "LTE規格外"
                pciTypeNum = 3
            }
            return Pair(pciTypeName, pciTypeNum)
        }

        fun getColor(type: Int): Int {
            // A type outside 0 to 6 falls back to white.
            return if(type in rmColorAry.indices) rmColorAry[type] else Color.WHITE
        }

        fun getFgBgColor(ctx: Context, colorInt: Int, sector3: Int): Pair<Int, Int> {
            // White marks the macro case, whose background comes from Utils.calcColor(-60,
            // sector3, true) instead of a color resource. The foreground is then chosen from that
            // background through Utils.getRevMonoColor.
            val bgColor = if(colorInt == Color.WHITE) {
                Utils.calcColor(-60, sector3, true)
            } else {
                ContextCompat.getColor(ctx, colorInt)
            }
            val fgColor = ContextCompat.getColor(ctx, Utils.getRevMonoColor(bgColor))
            return bgColor to fgColor
        }

    }
}

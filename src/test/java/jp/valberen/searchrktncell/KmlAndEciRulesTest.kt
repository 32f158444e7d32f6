/*
 * Robolectric tests for the KML parser, for turning memo text into ECIs, and for turning ECIs back
 * into eNB-LCID text. ECIs are written as eNB × 256 + LCID throughout.
 */
package jp.valberen.searchrktncell

import com.google.android.gms.maps.model.LatLng
import jp.valberen.searchrktncell.util.EciUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KmlAndEciRulesTest {
    @Test
    fun kmlParserReadsPositionsStyleMapAndHotSpot() {
        val parser = KmlParser()
        parser.parse(MyMapsAndMlsTest.KML.byteInputStream())
        // Each placemark keeps its position and its ECIs in placemark order. The style keeps the
        // icon path, scale, and hot-spot x and y.
        assertEquals(listOf(LatLng(35.71, 139.51), LatLng(35.72, 139.52)), parser.placemarks.map { it.ll })
        assertEquals(listOf(listOf(29739265L, 29739266, 29739267), listOf(29739521L)), parser.placemarks.map { it.eciAry })
        val style = parser.kmlStyleMap["icon-1"]!!
        assertEquals(listOf<Any?>("images/icon-1.png", 1.1f, 16, 31), listOf(style.href, style.scale, style.x, style.y))
        assertEquals("テスト地図", parser.name)
    }

    @Test
    fun eciFromEachMemoPattern() {
        val e = 116169L * 256
        // The memo forms covered are a comma list, a ~ range, a dash chain, an eNB followed by a
        // space and a dash chain, and a single LCID. "1234-5" gives no ECI.
        assertEquals(listOf(e + 9, e + 15), EciUtil.getEciFromMemo("局 116169-9,15"))
        assertEquals(listOf(e + 9, e + 10, e + 11), EciUtil.getEciFromMemo("116169-9~11 屋上"))
        assertEquals(listOf(594282L * 256 + 3, 594282L * 256 + 4, 594282L * 256 + 5), EciUtil.getEciFromMemo("594282-3-4-5"))
        assertEquals(listOf(75864L * 256 + 74, 75864L * 256 + 2, 75864L * 256 + 4), EciUtil.getEciFromMemo("75864 74-2-4"))
        assertEquals(listOf(e + 9), EciUtil.getEciFromMemo("116169-9"))
        assertEquals(listOf<Long>(), EciUtil.getEciFromMemo("1234-5"))
    }

    @Test
    fun enbLcidRangeAndListForms() {
        val e = 1000L * 256
        // Four consecutive LCIDs collapse into a ~ range while three stay a comma list, and a
        // second eNB follows after a space.
        assertEquals("1000-1~4", EciUtil.getEnbLcid(listOf(e + 1, e + 2, e + 3, e + 4)))
        assertEquals("1000-1,2,3", EciUtil.getEnbLcid(listOf(e + 1, e + 2, e + 3)))
        assertEquals("1000-1,3 1001-2", EciUtil.getEnbLcid(listOf(e + 1, e + 3, e + 256 + 2)))
    }
}

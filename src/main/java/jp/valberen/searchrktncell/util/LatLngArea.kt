/*
 * Builds map camera bounds around a current position. The bounds always cover about minDistance on
 * every side, and each point added later is clamped to a box of maxDistance around the position
 * before it is included.
 */
package jp.valberen.searchrktncell.util

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.SphericalUtil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class LatLngArea(currentLL:LatLng) {
    private val llBuilder: LatLngBounds.Builder
    private val maxDistance = Utils.getPreferenceString("maxDistance", "2000")?.toInt() ?: 2000

    /**
     * 0.000009 degrees per metre, so the default 2000 m gives ±0.018° of latitude, widened in
     * longitude by 1/cos(lat).
     */
    private val dLat = 0.000009 * maxDistance     // 緯度1度 ≒ 111km として距離(m)を度に換算
    /**
     * A degree of longitude shrinks with latitude, so at 35° the ±0.018° becomes about ±0.022°.
     */
    private val dLng = dLat / cos(currentLL.latitude * Math.PI / 180)
    private val minLat: Double = currentLL.latitude - dLat
    private val maxLat: Double = currentLL.latitude + dLat
    private val minLng: Double = currentLL.longitude - dLng
    private val maxLng: Double = currentLL.longitude + dLng

    init {
        llBuilder = LatLngBounds.Builder().include(currentLL)
        val minDistance = Utils.getPreferenceString("minDistance", "300")
        // An offset of d√2 at 45° and 225° reaches roughly d north and east, and d south and west.
        // A stored value that is not a number throws NumberFormatException here, as toInt does for
        // maxDistance.
        val d = (minDistance?.toDouble() ?: 300.00) * sqrt(2.0)
        val llNE = SphericalUtil.computeOffset(currentLL, d, 45.0)
        val llSW = SphericalUtil.computeOffset(currentLL, d, 225.0)
        llBuilder.include(llNE)
        llBuilder.include(llSW)
    }

    fun include(ll: LatLng) {
        val lat = max(minLat, min(maxLat, ll.latitude))
        val lng = max(minLng, min(maxLng, ll.longitude))
        llBuilder.include(LatLng(lat, lng))
    }

    fun build(): LatLngBounds {
        return llBuilder.build()  // LatLngBoundsの設定
    }

}

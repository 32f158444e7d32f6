// スタブ: Google Maps SDK (com.google.android.gms.maps.model) の代用品。描画はしない。
// アプリが呼ぶメンバーだけを持ち、地図に追加された物を読み返せるように保持する。
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/**
 * Values are kept exactly as given, whereas the SDK's LatLng clamps latitude to -90..90 and wraps
 * longitude into -180..180.
 */
class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double) {
    override fun equals(other: Any?) = other is LatLng && other.latitude == latitude && other.longitude == longitude
    override fun hashCode() = latitude.hashCode() * 31 + longitude.hashCode()
    override fun toString() = "lat/lng: ($latitude,$longitude)"
}

class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng) {
    class Builder {
        private val points = mutableListOf<LatLng>()
        fun include(point: LatLng): Builder { points.add(point); return this }
        /**
         * With no points, minOf throws NoSuchElementException, whereas the SDK builder throws
         * IllegalStateException.
         */
        fun build() = LatLngBounds(
            LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
            LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }))
    }
}

class BitmapDescriptor(val bitmap: Bitmap?, val hue: Float?)

object BitmapDescriptorFactory {
    const val HUE_RED = 0.0f
    const val HUE_ORANGE = 30.0f
    @JvmStatic fun fromBitmap(image: Bitmap) = BitmapDescriptor(image, null)
    @JvmStatic fun defaultMarker(hue: Float) = BitmapDescriptor(null, hue)
}

open class PatternItem(val length: Float?)
class Dash(length: Float) : PatternItem(length)
class Gap(length: Float) : PatternItem(length)

class MarkerOptions {
    var position: LatLng? = null; private set
    var title: String? = null; private set
    var snippet: String? = null; private set
    var icon: BitmapDescriptor? = null; private set
    var zIndex = 0f; private set
    var alpha = 1f; private set
    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
    fun zIndex(zIndex: Float) = apply { this.zIndex = zIndex }
    fun alpha(alpha: Float) = apply { this.alpha = alpha }
    /**
     * The anchor is dropped here, unlike the SDK, which positions the icon by it; width and the
     * stroke settings below are dropped too.
     */
    fun anchor(u: Float, v: Float) = this
}

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color = 0; private set
    var pattern: List<PatternItem>? = null; private set
    fun add(vararg points: LatLng?) = apply { points.forEach { this.points.add(it!!) } }
    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = this
    fun pattern(pattern: List<PatternItem>?) = apply { this.pattern = pattern }
}

class PolygonOptions {
    val points = mutableListOf<LatLng>()
    var fillColor = 0; private set
    fun add(point: LatLng) = apply { points.add(point) }
    fun fillColor(color: Int) = apply { fillColor = color }
    fun strokeColor(color: Int) = this
    fun strokeWidth(width: Float) = this
}

/** 地図に載っている物。remove() で持ち主のリストから外れる */
abstract class MapObject(private val owner: MutableList<out MapObject>) {
    fun remove() { owner.remove(this) }
}

class Marker(owner: MutableList<Marker>, val options: MarkerOptions) : MapObject(owner) {
    val position get() = options.position
    val title get() = options.title
    val snippet get() = options.snippet
    var isVisible = true
    var tag: Any? = null
}

class Polyline(owner: MutableList<Polyline>, val options: PolylineOptions) : MapObject(owner) {
    val points: List<LatLng> get() = options.points
}

class Polygon(owner: MutableList<Polygon>, val options: PolygonOptions) : MapObject(owner) {
    val points: List<LatLng> get() = options.points
}

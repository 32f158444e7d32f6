// スタブ: Google Maps SDK (com.google.android.gms.maps) の代用品。地図は描かない。
// GoogleMap は追加されたマーカー・線・多角形・カメラ・情報ウィンドウアダプタを保持するだけ。
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

class GoogleMap {
    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }

    val markers = mutableListOf<Marker>()
    val polylines = mutableListOf<Polyline>()
    val polygons = mutableListOf<Polygon>()
    var infoWindowAdapter: InfoWindowAdapter? = null; private set
    var cameraBounds: LatLngBounds? = null; private set

    fun addMarker(options: MarkerOptions): Marker? = Marker(markers, options).also { markers.add(it) }
    fun addPolyline(options: PolylineOptions): Polyline = Polyline(polylines, options).also { polylines.add(it) }
    fun addPolygon(options: PolygonOptions): Polygon = Polygon(polygons, options).also { polygons.add(it) }
    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) { infoWindowAdapter = adapter }
    fun moveCamera(update: CameraUpdate) { cameraBounds = update.bounds }
}

class CameraUpdate(val bounds: LatLngBounds)

object CameraUpdateFactory {
    /**
     * Padding is ignored here, whereas the Maps SDK insets the bounds by that many pixels when it
     * fits the camera.
     */
    @JvmStatic fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(bounds)
}

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

/** 無地のビューを置き、getMapAsync で GoogleMap を渡す */
class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context).apply { setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0)) }

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

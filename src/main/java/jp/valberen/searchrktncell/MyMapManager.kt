/*
 * Manages up to five Google My Maps layers on a map, one KmlParser per URL key at the same index
 * in myMapUrlKeys and kmlParserAry. readMyMap downloads or reuses a cached KMZ, parses it and
 * records its name and description, then plotAllPlacemarks turns the placemarks into markers and
 * hideDuplicatePlacemark hides repeats across maps. getName and drawLine look up the placemark for
 * a cell ID through getPlacemark, which relies on the parsed eciMap. Map name attributes are held
 * in midAttributeMap and mirrored to the Room database in the background.
 */
package jp.valberen.searchrktncell

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.SphericalUtil

import java.io.File
import java.io.IOException
import java.io.InputStream

import jp.valberen.searchrktncell.data.LogVO
import jp.valberen.searchrktncell.room.GoogleMyMapEntity
import jp.valberen.searchrktncell.util.MyException
import jp.valberen.searchrktncell.util.Utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyMapManager {

    /**
     * Set once any parsed map defines ECIs and never set back to false here; getName returns
     * (null, 0.0) until then.
     */
    private var eciDefined = false
    private var locLine: Polyline? = null
    var myMapLL: LatLng? = null

    val myMapUrlKeys = arrayOf("myMapUrl", "myMapUrl2", "myMapUrl3", "myMapUrl4", "myMapUrl5")

    /**
     * Keyed by map ID; the in-memory copy of the rows stored through googleMyMapDao.
     */
    var midAttributeMap = mutableMapOf<String, GoogleMyMapEntity>()

    /**
     * Slot i belongs to myMapUrlKeys[i]; slots stay null until readMyMap creates a parser for
     * them.
     */
    val kmlParserAry = arrayOfNulls<KmlParser>(myMapUrlKeys.size)

    /**
     * Returns at once; the map is filled later on a Default-dispatcher thread, so lookups right
     * after this call can find it empty.
     */
    fun initMidAttributeMap() {
        val dao = MyApplication.database.googleMyMapDao()
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Default) {
                val gmmAry = dao.loadAllGoogleMyMapEntities()
                for(gmm in gmmAry) {
                    midAttributeMap[gmm.mid] = gmm
                }
            }
        }
    }
    /**
     * The in-memory entry is replaced synchronously, while the database upsert runs in the
     * background and finishes later.
     */
    private fun upsertMidAttribute(mid: String, name: String, description: String) {
        val gmm = GoogleMyMapEntity(mid, name, description)
        midAttributeMap[mid] = gmm

        val dao = MyApplication.database.googleMyMapDao()
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Default) {
                dao.upsert(gmm)
            }
        }
    }

    /**
     * Blocks on network and file I/O. The cache is reused when it exists, is under one hour old
     * and bReload is false; otherwise the KMZ is downloaded over it. HTTP failures clear this
     * slot's markers and throw MyException, so nothing is parsed in that case.
     */
    fun readMyMap(index: Int, key: String, bReload: Boolean) {
        val cacheName = Utils.getMyMapCacheName(key)
        val cacheFile = File(MyApplication.instance.cacheDir, cacheName)
        var kmlParser = kmlParserAry[index]
        if(kmlParser == null) {
            kmlParser = KmlParser()
            kmlParserAry[index] = kmlParser
        }

        // 1000 * 60 * 60 = 3,600,000 ms, so a file modified more than an hour ago is treated as
        // stale.
        val cutOff = System.currentTimeMillis() - (1000 * 60 * 60 * 1) // 1時間前（Cacheの若さ判定用）
        if(bReload || !cacheFile.exists() || cacheFile.lastModified() < cutOff) {
            Log.i(TAG, "ＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸMyMapダウンロード開始します")
            val urlString = Utils.getMyMapKmzUrl(key)
            val con = Utils.getHttpURLConnectionFromUrlString(urlString)
            val inputStream : InputStream? =
                try{
                    con.inputStream
                }catch (e: IOException){
                    kmlParser.clearMarkers()
                    // 403 and 404 get specific messages, any 5xx reports the code as a server
                    // error, and everything else reports the code generically.
                    when (val responseCode = con.responseCode) {
                        403 ->
                            throw MyException("マイマップが非公開です")
                        404 ->
                            throw MyException("マイマップが見つかりません")
                        in 500..599 ->
                            throw MyException("マイマップサーバーエラー(${con.responseCode})")
                        else ->
                            throw MyException("マイマップ取得エラー(${con.responseCode})")
                    }
                }
            inputStream?.let{
                Utils.saveFromInputStream(it, cacheFile)
                Log.i(TAG, "ＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸMyMapダウンロードし、キャッシュを保存しますた")
            }
        }

        // A stale cache left from an earlier download is still parsed if the new download did not
        // replace it.
        if(cacheFile.exists()){
            kmlParser.parseMyMap(cacheFile)
            val mid = Utils.getMyMapMid(key)
            // An empty mid skips the attribute upsert.
            if (mid != "") {
                upsertMidAttribute(mid, kmlParser.name, kmlParser.description)
            }
            if (kmlParser.eciDefined) {
                eciDefined = true
            }
        }
    }

    // 全プレースマークのMarkerを作成し地図に表示する
    fun plotAllPlacemarks(index: Int, mMap: GoogleMap) {
        // Does nothing for a slot that was never read.
        val kmlParser = kmlParserAry[index] ?: return

        kmlParser.clearMarkers()

        // プレマークの重複表示を減らすためにzIndexを巧みにコントロールする
        val zIndex = (kmlParserAry.size - index + 4000.0f)

        for (placemark in kmlParser.placemarks) {
            plotImpl(kmlParser, placemark, mMap, zIndex)
        }
        hideDuplicatePlacemark()
    }

    // 以下を抑制する
    //  ・同一ECIが重複表示されないようにする
    //  ・複数マイマップがリスト形式で定義され、かつ同一ECIが重複表示されないようにする
    fun hideDuplicatePlacemark() {
        // 重複プレイスマークの表示抑止を後ろのマイマップから前のマイマップに向かってチェックする
        for (index1 in kmlParserAry.size - 1 downTo 0) {
            val kmlParser1 = kmlParserAry[index1] ?: continue

            for ((ecis, marker) in kmlParser1.markerMapByEcis) {
                marker.isVisible = true

                for (index2 in index1-1 downTo 0) {
                    val kmlParser2 = kmlParserAry[index2]

                    if (kmlParser2 !== null && kmlParser2.markerMapByEcis.containsKey(ecis)) {
                        marker.isVisible = false
                        break
                    }
                }
            }
        }
    }

    // スタイルの画像をMarkerOptionsに設定し、Markerを作成し地図に表示する
    private fun plotImpl(kmlParser: KmlParser, placemark: KmlParser.Placemark, mMap: GoogleMap, zIndex: Float) {
        // A placemark without a matching style keeps the default marker icon.
        val kmlStyle = kmlParser.kmlStyleMap[placemark.styleUrl]

        val markerOptions = MarkerOptions()
            .position(placemark.ll)
            .title(placemark.name)
            .zIndex(zIndex)
        if (placemark.snippet != "") {
            markerOptions.snippet(placemark.snippet)
        }

        if(kmlStyle !== null) {
            if(kmlStyle.href !== null) {
                val href = kmlStyle.href!!
                if (!href.startsWith("http://") && !href.startsWith("https://")) {
                    // href属性が指すicon画像がkmzに同梱されている場合
                    val bitmap = kmlParser.loadBitmap(kmlStyle)
                    // Zero-sized bitmaps are skipped to avoid dividing by a zero height and
                    // creating an empty scaled bitmap.
                    if (bitmap !== null && bitmap.width != 0 && bitmap.height != 0) {
                        // bitmapのリサイズ　ボーダー用白部分を含めている
                        val width = 28.0f
                        val height = 28.0f

                        val dp = MyApplication.instance.resources.displayMetrics.density
                        // Expects scale to be set whenever a bundled icon loads. With scale 1.0 on
                        // a density-2 screen the factor is 2.
                        val scale = kmlStyle.scale!! * dp

                        val bmWidth = bitmap.width.toFloat()
                        val bmHeight = bitmap.height.toFloat()

                        val bm: Bitmap
                        // The longer side becomes 28 × scale pixels and aspect is kept. For
                        // example, 64×32 (ratio 2) at factor 2 gives 56×28, and 32×64 (ratio 0.5)
                        // gives 28×56.
                        val ratio = bmWidth / bmHeight
                        when {
                            ratio < 1 -> bm = Bitmap.createScaledBitmap(
                                bitmap,
                                (width * ratio * scale).toInt(),
                                (height * scale).toInt(),
                                true
                            )

                            else -> bm = Bitmap.createScaledBitmap(
                                bitmap,
                                (width * scale).toInt(),
                                (height / ratio * scale).toInt(),
                                true
                            )
                        }

                        val icon = BitmapDescriptorFactory.fromBitmap(bm)
                        markerOptions.icon(icon)

                        // When x and y are both -1 the icon is centred on the position; otherwise
                        // the default anchor stays.
                        if (kmlStyle.x == -1 && kmlStyle.y == -1) {
                            // マーカーの中央を位置合わせアンカーにする
                            // デフォルトの[アンカー]はピンの「点」の部分
                            markerOptions.anchor(0.5F, 0.5F)
                        }
                    }
                }
            }
        }

        // プレースマークを拡大縮小、アニメーションせずにマップ上に表示する
        val marker = mMap.addMarker(markerOptions)!!
        // ECIs [1, 2] become "1,2". Keys match only for the same ECIs in the same order, and
        // within one map a later placemark with the same key replaces the earlier entry.
        val ecis = placemark.eciAry.joinToString(",")
        kmlParser.markerList.add(marker)
        kmlParser.markerMapByEcis[ecis] = marker
    }

    // 現在地とENCELL とを結ぶラインを消す
    fun removeLocLine() {
        // Clearing myMapLL as well lets callers tell that no line is currently drawn.
        locLine?.remove()
        locLine = null
        myMapLL = null
    }

    // 現在地とENCELL とを結ぶラインを引く
    fun drawLine(context: Context, latlng: LatLng, logVO: LogVO, mMap: GoogleMap): Boolean {
        // Runs first, so the previous line is gone even when this method returns false.
        removeLocLine()

        // Logs with any other MNC string get no line.
        if(logVO.mncString != "11") {
            return false
        }
        myMapLL = getPlacemark(logVO.ci, latlng).first?.ll
        if(myMapLL != null) {
            val dp = MyApplication.instance.resources.displayMetrics.density
            val polylineOptions = PolylineOptions()
                .add(latlng, myMapLL)
                .color(ContextCompat.getColor(context, R.color.colorCurrToCellLine))
                .width(3.7f * dp)
            locLine = mMap.addPolyline(polylineOptions)
            return true
        }
        return false
    }

    /**
     * Only the first slot, in index order, whose eciMap holds the cell ID is used. A single match
     * is taken as is; several matches pick the one nearest to latlng. Without any match the result
     * is (null, 40000000.0).
     */
    private fun getPlacemark(cellid: Long, latlng: LatLng): Pair<KmlParser.Placemark?, Double>{
        var rslt: KmlParser.Placemark? = null
        // Larger than any great-circle distance on Earth (about 20,000 km at most), so the first
        // computed distance always replaces it.
        var dist = 40000000.0
        outer@ for (kmlParser in kmlParserAry) {
            if(kmlParser != null && kmlParser.eciMap.containsKey(cellid)){
                val plist = kmlParser.eciMap[cellid]
                if(plist != null && plist.size == 1) {
                    val placemark = plist[0]
                    rslt = placemark
                    dist = SphericalUtil.computeDistanceBetween(placemark.ll, latlng)
                }else {
                    for (pm in plist!!) {
                        val pmdist = SphericalUtil.computeDistanceBetween(pm.ll, latlng)
                        if (pmdist < dist) {
                            rslt = pm
                            dist = pmdist
                        }
                    }
                }
                if(rslt != null) {
                    break@outer
                }
            }
        }
        return Pair(rslt, dist)
    }

    // セルIDに対応するプレースマークの名称と距離を取得する
    fun getName(cellid: Long, latlng: LatLng): Pair<String?, Double>{
        if(!eciDefined){
            return Pair(null, 0.0)
        }
        val pair = getPlacemark(cellid, latlng)

        val pm = pair.first
        val dist: Double = pair.second

        // null は置き換え
        val name = pm?.name?: ""
        return Pair(name, dist)
    }

    fun clearMyMap(index: Int) {
        val kmlParser = kmlParserAry[index] ?: return

        kmlParser.clear()
        // Re-run so markers in other slots that were hidden by this map's ECIs are re-evaluated.
        hideDuplicatePlacemark()

        // LcidViewにマイマップの状態を反映する
        val app = MyApplication.instance
        // Passes the whole parser array held by the application's manager instance, not
        // necessarily this one.
        app.lcidView.setMymap(app.myMapManager.kmlParserAry)
    }

    companion object {
        private const val TAG = "MyMapManager"
    }
}

/*
 * Loads a zipped map export holding doc.kml and icon files, and turns its KML into placemarks,
 * icon styles and an index from cell ECI to placemarks. parseMyMap unzips next to the archive and
 * calls parse. parse clears previous state, walks the XML with a pull parser using one reader per
 * element, builds eciMap, then resolves StyleMap ids to styles. Each reader starts on its
 * element's start tag and returns on the matching end tag, so the calling loop can continue with
 * the next sibling. Markers are only held and cleared here; loadBitmap relies on extDir, which
 * parseMyMap sets.
 */
package jp.valberen.searchrktncell

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.Xml
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import jp.valberen.searchrktncell.util.EciUtil
import jp.valberen.searchrktncell.util.ZipUtil
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

// 名前空間は使用しない
private val ns: String? = null

class KmlParser {

    companion object {
        private const val TAG = "KmlParser"
    }

    val placemarks = mutableListOf<Placemark>()         // Placemarkリスト
    val kmlStyleMap = mutableMapOf<String, KmlStyle>()  // スタイルリスト
    var markerList = mutableListOf<Marker>()            // マーカリスト
    var markerMapByEcis = mutableMapOf<String,Marker>()
    /**
     * Each ECI lists every placemark whose name or description yields it, in document order.
     */
    val eciMap = mutableMapOf<Long, MutableList<Placemark>>() // ECIリスト(myMap服内)
    /**
     * Maps a StyleMap id to the id of its "normal" Style, minus the first character; parse copies
     * these into kmlStyleMap at the end.
     */
    private val kmlStyleMapMap = mutableMapOf<String, String>() // スタイルマップ
    /**
     * Must be set by parseMyMap before loadBitmap runs, otherwise the lateinit access throws.
     */
    lateinit var extDir: Path     // 服一時ディレクトリ(Unzip先)
    var name = ""               // 服名称
    var description = ""        // 服説明
    /**
     * Turns true once any placemark yields at least one ECI; only clear resets it.
     */
    var eciDefined = false

    /**
     * eciAry is sorted and free of duplicates, styleUrl lacks its first character, and snippet is
     * whatever EciUtil.getEnbLcid builds from eciAry.
     */
    data class Placemark(
        val name:String,
        val description:String,
        val styleUrl:String,
        val ll:LatLng,
        val eciAry: List<Long>,
        val snippet: String,
    )

    /**
     * Fields stay null for a Style without IconStyle. After StyleMap resolution, one instance may
     * be stored under several keys of kmlStyleMap.
     */
    data class KmlStyle(
        var styleUrl: String?,
        var key: String?,
        var href: String?,
        var x: Int?,
        var y: Int?,
        var scale: Float?,
    )

    /**
     * マーカ削除
     */
    fun clearMarkers() {
        /**
         * A failure while removing is only logged, so both collections are still emptied
         * afterwards.
         */
        try {
            for(marker in markerList)
                marker.remove()
        } catch (err: Exception) {
            Log.e(TAG, "clearMarkers() ${err.message}")
        }
        markerList.clear()
        markerMapByEcis.clear()
    }

    /**
     * myMap定義クリア
     */
    fun clear() {
        // Resets everything parse fills, so a failed or repeated load starts from empty state;
        // extDir is not reset.
        clearMarkers()
        placemarks.clear()
        kmlStyleMap.clear()
        kmlStyleMapMap.clear()
        eciMap.clear()
        eciDefined = false
        name = ""
        description = ""
    }

    /**
     * Bitmap準備
     * @param kmlStyle
     */
    fun loadBitmap(kmlStyle: KmlStyle): Bitmap? {
        // href is resolved relative to the unzip directory; decodeFile yields null when the file
        // is missing or cannot be decoded.
        val iconPath = Paths.get(extDir.toString(), kmlStyle.href)
        return BitmapFactory.decodeFile(iconPath.toString())
    }

    /**
     * Unzip
     * Kmlファイル読み込み
     *  myMap定義初期化
     */
    fun parseMyMap(cacheFile: File) {
        Log.i(TAG, "ＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸMyMap読み込み開始します")
        // Example: /cache/foo.kmz unzips into /cache/foo, and the KML is read from
        // /cache/foo/doc.kml.
        val mapName = cacheFile.nameWithoutExtension
        val parent = cacheFile.parent.toString()
        extDir = Paths.get(parent, mapName)
        val kmlFilePath = Paths.get(parent, mapName, "doc.kml")

        // Any failure while unzipping, opening or parsing is caught here, including a non-numeric
        // coordinate, scale or hotspot value, and clear then wipes everything loaded so far.
        try {
            ZipUtil.unzipFile(cacheFile.toPath(), extDir)
            val istream = Files.newInputStream(kmlFilePath)
            parse(istream)
        } catch (err: Exception) {
            Log.w(TAG, "ＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸMyMap読み込み失敗しました")
            Log.w(TAG, err.toString())
            clear()
        }
        // Success is logged only when some placemark yielded an ECI.
        if (eciMap.isNotEmpty()) {
            Log.i(TAG, "ＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸMyMap読み込みました")
        }
    }

    /**
     * Kml XMLパース
     */
    @Throws(XmlPullParserException::class, IOException::class)
    fun parse(inputStream: InputStream) {
        // Earlier contents are dropped, so a second parse replaces rather than merges.
        clear()
        inputStream.use {
            val parser: XmlPullParser = Xml.newPullParser()
            // Namespaces are off, so element names match exactly as written and ns stays null in
            // every require.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(it, null)
            // Moves to the root start tag, which readKml requires to be kml.
            parser.nextTag()
            readKml(parser)
            createEciMap()
        }
        // Once all styles are read, each StyleMap id receives the same KmlStyle object as the
        // Style it names, so a placemark's styleUrl may point at either. A target that is not a
        // Style id leaves the StyleMap unresolved.
        for( (k,v) in kmlStyleMapMap) {
            val kmlStyle = kmlStyleMap.get(v)
            if( kmlStyle != null) {
                kmlStyleMap[k] = kmlStyle
            }
        }
    }

    // KmlファイルをMap<ECI,Placemark>に変換
    private fun createEciMap() {
        // A placemark with ECIs 10 and 20 is listed under both keys; a placemark with none is not
        // indexed.
        for (placemark in placemarks) {
            for (eci in placemark.eciAry) {
                if (!eciMap.containsKey(eci)) {
                    eciMap[eci] = mutableListOf<Placemark>()
                }
                eciMap[eci]?.add(placemark)
            }
        }
    }

    // Traverse the KML, looking for the Document tag.
    @Throws(XmlPullParserException::class, IOException::class)
    private fun readKml(parser: XmlPullParser) {
        parser.require(XmlPullParser.START_TAG, ns, "kml")
        // Child readers consume through their own end tags, so the first END_TAG returned here is
        // the closing kml.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                "Document" -> readDocument(parser)
                else -> skip(parser)

            }
        }
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun readDocument(parser: XmlPullParser) {
        parser.require(XmlPullParser.START_TAG, ns, "Document")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            // Only direct children are handled; a repeated name or description overwrites the
            // earlier value.
            when (parser.name) {
                "description" -> description = readTag(parser, "description")
                "name" -> name = readTag(parser, "name")
                "Style" -> readStyle(parser)
                "StyleMap" -> readStyleMap(parser)
                "Folder" -> readFolder(parser)
                else -> skip(parser)
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "Document")
    }
    /**
     * <Style></>
     */
    private fun createKmlStyle(): KmlStyle {
        return KmlStyle(null,null,null,null,null,null)
    }

    /**
     * タグ解析<Style>
     * @param parser
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun readStyle(parser: XmlPullParser) {
        val style = createKmlStyle()
        parser.require(XmlPullParser.START_TAG, ns, "Style")
        // The id attribute is the key the style is stored under; a repeated id replaces the
        // earlier style.
        val id= parser.getAttributeValue(null,"id")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                "IconStyle" -> readIconStyle(parser,style)
                else -> skip(parser)
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "Style")
        kmlStyleMap[id] = style
    }

    /**
     * タグ解析<IconStyle>
     * @param parser
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun readIconStyle(parser: XmlPullParser, style: KmlStyle) {
        // These defaults apply to any IconStyle, even one without scale or hotSpot.
        style.scale = 1.0F
        style.x = -1
        style.y = -1

        parser.require(XmlPullParser.START_TAG, ns, "IconStyle")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                "Icon" -> {
                    // Reads the Icon children inline and keeps only href; the loop ends on the
                    // Icon end tag.
                    while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.eventType != XmlPullParser.START_TAG) {
                        continue
                    }
                    when (parser.name) {
                        "href" -> style.href = readTag(parser,"href")
                        else -> skip(parser)
                    }
                    }
                    parser.require(XmlPullParser.END_TAG, ns, "Icon")
                }
                "scale" -> style.scale = readTag(parser,"scale").toFloat()
                "hotSpot" -> {
                    // The values come from the x and y attributes; a missing or non-integer
                    // attribute throws, which aborts the whole load in parseMyMap.
                    val x = parser.getAttributeValue(null,"x")
                    style.x = x.toInt()
                    val y = parser.getAttributeValue(null,"y")
                    style.y = y.toInt()
                    readTag(parser,"hotSpot") // 終了タグまで読み進める
                    }
                else -> skip(parser)
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "IconStyle")
    }

    /**
     * タグ解析<StyleMap>
     * @param parser
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun readStyleMap(parser: XmlPullParser) {
        var key = ""
        var styleUrl = ""

        parser.require(XmlPullParser.START_TAG, ns, "StyleMap")
        val id= parser.getAttributeValue(null,"id")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                "Pair" -> {
                    // Reset for each Pair so that values from an earlier Pair cannot carry over.
                    key = ""
                    styleUrl =""
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.eventType != XmlPullParser.START_TAG) {
                            continue
                        }
                        when (parser.name) {
                            "key" -> { key = readTag(parser,"key")}
                            "styleUrl" -> { styleUrl = readTag(parser,"styleUrl")}
                            else -> { skip(parser)}
                        }
                    }
                    // Only the normal pair is kept. For example, key normal with styleUrl "#s1"
                    // maps this StyleMap id to "s1"; other pairs are ignored.
                    if( key == "normal" ) {  // filtering
                        styleUrl = styleUrl.substring(1)
                        kmlStyleMapMap[id] = styleUrl
                    }
                    parser.require(XmlPullParser.END_TAG, ns, "Pair")
                }
                else -> skip(parser)
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "StyleMap")
    }


    /**
     * タグ解析<Folder>
     * @param parser
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun readFolder(parser: XmlPullParser) {
        parser.require(XmlPullParser.START_TAG, ns, "Folder")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                "name" -> readTag(parser, parser.name)
                "Placemark" -> {
                    val entry = readPlacemark(parser)
                    // Placemarks without usable coordinates come back null and are dropped.
                    if( entry != null)
                        placemarks.add(entry)
                }
                else -> skip(parser)
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "Folder")
    }

    /**
     * タグ解析<Placemark>
     * @param parser
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun readPlacemark(parser: XmlPullParser): Placemark? {
        var name = ""
        var description = ""
        var styleUrl = ""
        var ll: LatLng? = null
        val eciAry = mutableListOf<Long>()

        parser.require(XmlPullParser.START_TAG, ns, "Placemark")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            // Point and address both set ll, so whichever appears later wins.
            when (parser.name) {
                "name" -> name = readTag(parser,"name").trim()
                "description" -> description = readTag(parser,"description").trim()
                "styleUrl" -> {
                    styleUrl = readTag(parser,"styleUrl")
                }
                "Point" -> ll = readPoint(parser)
                "address" -> ll = readAddress(parser)
                else -> skip(parser)
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "Placemark")

        // A placemark is kept only if it has a position.
        if( ll == null)
            return null

        // build ECI from name & description
        if( eciAry.size == 0) {
            // eciAry is still empty at this point, so ECIs always come from the name text and then
            // the description text.
            eciAry.addAll(EciUtil.getEciFromMemo(name))
            eciAry.addAll(EciUtil.getEciFromMemo(description))
        }
        // Example: [300, 12, 300] becomes [12, 300].
        val sortedEciAry = eciAry.sorted().distinct() // 重複排除＆ソート
        if(!eciDefined && (sortedEciAry.size > 0)) {
            eciDefined = true
        }
        // Drops the first character, e.g. "#s1" becomes "s1", matching the ids used as kmlStyleMap
        // keys.
        styleUrl = styleUrl.substring(1)
        return Placemark(name,description,styleUrl,ll,sortedEciAry,EciUtil.getEnbLcid(sortedEciAry))
    }

    /**
     * <Point>
     * @param parser
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun readPoint(parser:XmlPullParser): LatLng? {
        parser.require(XmlPullParser.START_TAG,ns,"Point")
        var coordinates:String? = null
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when( parser.name) {
                "coordinates" -> coordinates = readTag(parser,"coordinates")
                else -> skip(parser)
            }
        }
        parser.require(XmlPullParser.END_TAG,ns,"Point")
        var ll:LatLng? = null
        // The first field is taken as longitude: "139.5,35.7,0" gives LatLng(35.7, 139.5). Fewer
        // than two fields gives null.
        if(coordinates != null) {
            val cols = coordinates.split(",")
            if( 2 <= cols.size) {
                val lon = cols[0].toDouble()
                val lat = cols[1].toDouble()
                ll = LatLng(lat,lon)
            }
        }
        return ll
    }
    /**
     * <address>
     * 35.123456,135.123456
     * @param parser
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun readAddress(parser:XmlPullParser): LatLng? {
        var ll:LatLng? = null
        parser.require(XmlPullParser.START_TAG,ns,"address")
        // Unlike Point, the first field is taken as latitude: "35.1,135.2" gives LatLng(35.1,
        // 135.2). Fewer than two fields gives null.
        val coordinates = readText(parser)
        val cols = coordinates.split(",")
        if( 2 <= cols.size) {
            val lat = cols[0].toDouble()
            val lon = cols[1].toDouble()
            ll = LatLng(lat,lon)
        }
        parser.require(XmlPullParser.END_TAG,ns,"address")
        return ll
    }

    /**
     * Child Tag解析
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun readChildTag(parser: XmlPullParser,id:String): String {
        // Returns the text of the last direct child named id, skipping all other children, or
        // empty when there is none. The loop stops at the current element's own end tag.
        var value = ""
        while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when( parser.name) {
                id -> value = readTag(parser, id)
                else -> skip(parser)
            }
        }
        return value
    }

    /**
     * Tag解析
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun readTag(parser: XmlPullParser, id:String): String {
        // Requires the parser to be on the start tag of id and leaves it on the matching end tag;
        // require throws XmlPullParserException otherwise.
        parser.require(XmlPullParser.START_TAG, ns, id)
        val text = readText(parser)
        parser.require(XmlPullParser.END_TAG, ns, id)
        return text
    }

    /**
     * テキスト読み取り関数
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun readText(parser: XmlPullParser): String {
        var result = ""
        // For an empty element, next() is already the end tag, so the result stays empty and the
        // parser waits there for the caller's require.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.text
            parser.nextTag()
        }
        return result
    }

    /**
     * 読み飛ばし関数
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun skip(parser: XmlPullParser) {
        // Must start on a start tag. Depth counts open elements: for <a><b/></a> it goes 1, 2, 1,
        // 0, returning with the parser on </a>.
        if (parser.eventType != XmlPullParser.START_TAG) {
            throw IllegalStateException()
        }
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.START_TAG -> depth++
            }
        }
    }
}

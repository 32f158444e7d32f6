/*
 * Gathers stateless helpers used around the app: map-coordinate geometry, integer range mapping
 * and signal-strength colouring, HTTP connections (optionally bound to a validated cellular
 * network), CSV log parsing, and turning user-set map URLs stored in preferences into map IDs,
 * download URLs and cache file names. The map helpers all read one preference value through
 * getPreferenceString and pass it to getMyMapMidFromUrl, so a change to that parser changes the
 * ID, URL and cache name together. calcColor builds on arduinoMapLimit, which clamps arduinoMap.
 * Every preference call reads the default SharedPreferences of MyApplication.getInstance().
 */
package jp.valberen.searchrktncell.util

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.text.TextUtils
import android.util.Log

import androidx.preference.PreferenceManager

import com.google.android.gms.maps.model.LatLng

import cz.mroczis.netmonster.core.model.cell.ICell
import cz.mroczis.netmonster.core.model.connection.PrimaryConnection

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.Date

import jp.valberen.searchrktncell.MyApplication
import jp.valberen.searchrktncell.R
import jp.valberen.searchrktncell.data.DebugVO
import jp.valberen.searchrktncell.data.LogVO

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object Utils {

    private const val TAG = "Utils"

    /**
     * Returns the apex of a triangle over the segment ll1–ll2, placed on the perpendicular through
     * the midpoint at sqrt(3)/2 of the segment length. Direction picks the side. For ll1=(0,0) and
     * ll2=(0,2), dLon=-2 and dx=-1.732, so true gives (-1.732, 1) and false gives (1.732, 1).
     */
    fun getThirdLL(
        ll1: LatLng, ll2: LatLng, direction: Boolean
    ): LatLng{
        val cLat = (ll1.latitude + ll2.latitude) / 2.0
        val cLon = (ll1.longitude + ll2.longitude) / 2.0

        val dLat = ll1.latitude - ll2.latitude
        val dLon = ll1.longitude - ll2.longitude
        // Cosine of the mid latitude converts between latitude and longitude degrees, so the
        // offset stays roughly perpendicular away from the equator.
        val dy = dLat / cos(cLat / 180.0*Math.PI) * sqrt(3.0) / 2.0
        val dx = cos(cLat / 180.0*Math.PI) * dLon * sqrt(3.0) / 2.0

        val nLat = cLat + if (direction) dx else -dx
        val nLon = cLon + if (direction) -dy else dy

        return LatLng(nLat, nLon)
    }

    /**
     * Linear integer rescale with truncating division, not clamped. Requires inMax != inMin,
     * otherwise it throws ArithmeticException. Example: x=-74 over -98..-50 into 16..255 gives
     * 24*239/48 = 119, plus 16 = 135.
     */
    fun arduinoMap(
        x: Int,
        inMin: Int,
        inMax: Int,
        outMin: Int,
        outMax: Int
    ): Int {
        return (x - inMin) * (outMax - outMin) / (inMax - inMin) + outMin
    }

    /**
     * Same as arduinoMap but clamped to outMin..outMax, so it assumes outMin <= outMax. With
     * x=-120 the raw result is -93 and is raised to 16.
     */
    fun arduinoMapLimit(
        x: Int,
        inMin: Int,
        inMax: Int,
        outMin: Int,
        outMax: Int
    ): Int {
        return max(outMin, min(outMax, arduinoMap(x, inMin, inMax, outMin, outMax)))
    }

    /**
     * Copies the whole stream into cacheFile in 4096-byte chunks, replacing any earlier contents.
     * Read or write failures propagate as IOException.
     */
    @Throws(IOException::class)
    fun saveFromInputStream(inputStream: InputStream, cacheFile: File)
    {
        // use で入出力とも途中の例外でも閉じる (dataInput は inputStream も閉じる)
        DataInputStream(inputStream).use { dataInput ->
            FileOutputStream(cacheFile).use { fileOutput ->
                val dataOut = DataOutputStream(fileOutput)
                val buffer = ByteArray(4096)
                var readByte: Int
                do{
                    readByte = dataInput.read(buffer)
                    if(readByte == -1) break
                    dataOut.write(buffer, 0, readByte)
                }while(true)
            }
        }
    }

    /**
     * Returns an already-connected GET connection with a 15 s connect and 10 s read timeout. The
     * caller reads the response and disconnects.
     */
    @Throws(IOException::class)
    fun getHttpURLConnectionFromUrlString(urlString: String): HttpURLConnection
    {
        val url = URL(urlString)
        val con = url.openConnection() as HttpURLConnection
        con.readTimeout = 10000
        con.connectTimeout = 15000
        con.requestMethod = "GET"
        con.doInput = true
        con.connect()
        return con
    }


    /**
     * Opens the request through the given Network, so traffic uses that network's transport.
     * Timeouts are short, and redirects are not followed, so a 3xx response reaches the caller as
     * is.
     */
    @Throws(IOException::class)
    fun getHttpURLConForMobile(urlString: String, network: Network): HttpURLConnection
    {
        val url = URL(urlString)
        val con = network.openConnection(url) as HttpURLConnection
        con.readTimeout = 1500
        con.connectTimeout = 2000
        con.requestMethod = "GET"
        con.instanceFollowRedirects = false
        con.doInput = true
        con.connect()
        return con
    }

    /**
     * Returns the last network in allNetworks that has internet, is validated and uses cellular
     * transport, or null if none does. Any exception is logged and ends the scan, keeping the
     * match found so far.
     */
    fun getMobileNetwork(context: Context): Network?
    {
        var mobileNet:Network? = null
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networks = connectivityManager.allNetworks
            for (network in networks){
                if (network != null) {
                    val capabilities:NetworkCapabilities = connectivityManager.getNetworkCapabilities(network)!!
                    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        mobileNet = network
                    }
                }
            }
        }catch (e : Exception){
            Log.d("getMobileNetwork", e.toString())
        }
        return mobileNet
    }


    /**
     * Without a filename, uses log_<yyyyMMdd>.csv for the current date in the default time zone.
     * It only makes the logs directory under the external cache dir (mkdir result ignored). The
     * file itself is not created.
     */
    fun createLogFileObj(context: Context, filename: String? = null): File {
        val tFileName = filename ?: run {
            val df = SimpleDateFormat("yyyyMMdd")
            val yyyyMMdd = df.format(Date())
            "log_$yyyyMMdd.csv"
        }
        val logDir = File(context.externalCacheDir, "logs").also {
            it.mkdir()
        }
        return File(logDir, tFileName)
    }

    /**
     * Appends the parsed rows to logList without clearing it. Rows with 10, 11 or 16
     * comma-separated fields are accepted and any other count is skipped silently. A row that
     * fails to parse, such as a header, is logged and skipped.
     */
    fun readLog(file: File, logList: MutableList<LogVO>) {
        if (!file.exists()) {
            Log.i(TAG, "logfile not found: ${file.path}")
            return
        }
        file.forEachLine {
            try{
                val rows = it.split(',')
                if (rows.size == 10) {
                    val logVO = LogVO(
                        rows[0].toInt(),
                        rows[1].toDouble(), rows[2].toDouble(),
                        rows[3], rows[4], rows[5].toInt(), rows[6].toLong(),
                        rows[7].toInt(), rows[8].toInt(), rows[9].toInt()
                    )
                    logList.add(logVO)
                } else if (rows.size == 11) {
                    val logVO = LogVO(
                        rows[0].toInt(),
                        rows[1].toDouble(), rows[2].toDouble(),
                        rows[3], rows[4], rows[5].toInt(), rows[6].toLong(),
                        rows[7].toInt(), rows[8].toInt(),
                        rows[9].toInt(), rows[10].toInt()
                    )
                    logList.add(logVO)
                } else if (rows.size == 16) {
                    val logVO = LogVO(
                        rows[0].toInt(),
                        rows[1].toDouble(), rows[2].toDouble(),
                        rows[3], rows[4], rows[5].toInt(), rows[6].toLong(),
                        rows[7].toInt(), rows[8].toInt(),
                        rows[9].toInt(), rows[10].toInt()
                    )
                    logVO.debug = DebugVO(
                        rows[11].toFloat(),
                        rows[12].toFloat(), rows[13].toFloat(), rows[14].toFloat(), rows[15].toFloat()
                    )
                    logList.add(logVO)
                }
            }catch(e: Exception){
                Log.w(TAG, e.toString())
            }
        }
    }

    /**
     * Hue comes from the sector (0, 120 or 240 for non-negative sector3). Saturation rises from
     * 16/255 at -98 or below to full at -50 or above. Brightness is dimmed to 0.6 when bEqualBs is
     * false.
     */
    fun calcColor(rsrp: Int, sector3: Int, bEqualBs: Boolean): Int{
        val h = (sector3 % 3) * 120f
        val s = arduinoMapLimit(rsrp, -98, -50, 16, 255) / 255f
        val  v = if(bEqualBs) 1F else 0.6F
        return Color.HSVToColor(floatArrayOf(h, s, v))
    }

    /**
     * Weighted sum of RGB channels giving a 0–255 luminance.
     */
    fun getLuminanceColor(color: Int): Int{
        return (Color.red(color) * 0.299f +
                Color.green(color) * 0.587f +
                Color.blue(color) * 0.114f).toInt()
    }
    /**
     * Returns a colour resource ID, not a colour int: light for dark inputs (luminance below 128),
     * dark otherwise.
     */
    fun getRevMonoColor(color: Int): Int{
        return when{
            getLuminanceColor(color) < 128 -> R.color.colorThemeIndependentLight
            else -> R.color.colorThemeIndependentDark
        }
    }
    /**
     * Only cells with a primary connection and a non-empty MNC count.
     */
    fun getActiveMnc(cellInfoAry: List<ICell>): String?
    {
        //add active cell network
        val listMnc: ArrayList<String> = arrayListOf()
        for (cellInfo in cellInfoAry){
            if(cellInfo.connectionStatus is PrimaryConnection){
                val mnc = cellInfo.network?.mnc
                if(mnc != null && mnc != "") listMnc.add(mnc)
            }
        }
        // With several MNCs, "11", "53" and "50" are preferred in that order, else the first
        // collected.
        return when (listMnc.size) {
            0 -> {
                null
            }
            1 -> {
                listMnc[0]
            }
            else -> {
                if (listMnc.contains("11")) "11"
                else if (listMnc.contains("53")) "53"
                else if (listMnc.contains("50")) "50"
                else listMnc[0]
            }
        }
    }

    /**
     * The enable flag lives under key + "Enable" and defaults to true, e.g. key "a" reads
     * "aEnable".
     */
    fun checkMyMapMid(key: String): Boolean {
        if(!getPreferenceBoolean(key+"Enable", true)) return false
        return getMyMapKmzUrl(key) != ""
    }

    /**
     * Returns "" when the preference is unset or parsing throws.
     */
    fun getMyMapMid(key: String): String {
        var mid = ""
        try{
            val myMapUrl = getPreferenceString(key, null)
            if (myMapUrl != null) {
                mid = getMyMapMidFromUrl(myMapUrl)
            }
        }catch(e: Exception){
        }

        return mid
    }

    /**
     * A value ending in .kmz (any case) is used as the download URL unchanged. Anything else is
     * reduced to its mid and put into the My Maps KML export URL. Returns "" on missing preference
     * or failure.
     */
    fun getMyMapKmzUrl(key: String): String {
        var url=""
        try{
            val myMapUrl = getPreferenceString(key, null)
            if (myMapUrl != null) {
                if(myMapUrl.lowercase().endsWith(".kmz")) {
                    url = myMapUrl
                }else{
                    val mid = getMyMapMidFromUrl(myMapUrl)
                    url = "https://www.google.com/maps/d/kml?mid=$mid"
                }
            }
        }catch(e: Exception){
        }

        return url
    }

    /**
     * For a direct .kmz URL the name is key plus the last path segment, e.g. key "a" with path
     * /x/b.kmz gives "ab.kmz". Otherwise it is "<mid>.kmz". Returns "" on failure.
     */
    fun getMyMapCacheName(key: String): String{
        var myMapCacheName = ""
        try{
            val myMapUrl = getPreferenceString(key, null)
            if (myMapUrl != null) {
                if(myMapUrl.lowercase().endsWith(".kmz")) {
                    myMapCacheName = key + Paths.get(URL(myMapUrl).path).fileName
                }else{
                    val mid = getMyMapMidFromUrl(myMapUrl)
                    myMapCacheName = "$mid.kmz"
                }
            }
        }catch(e: Exception){
        }
        return myMapCacheName
    }

    /**
     * Null or empty input gives "". A trimmed value of 32 or 33 characters is taken as the mid
     * itself. Otherwise it is parsed as a URI and the value of the last mid query parameter wins.
     */
    @Throws(URISyntaxException::class)
    fun getMyMapMidFromUrl(myMapUrl: String?): String {
        if(TextUtils.isEmpty(myMapUrl)) return ""
        var mid=""

        val myMapUrlTrimmed = myMapUrl!!.trim()
        val length = myMapUrlTrimmed.length
        if(32 <= length && length < 34){
            // midのみが指定された場合
            mid = myMapUrlTrimmed
        }else{
            val uri = URI(myMapUrlTrimmed)
            val query:String? = uri.query
            val queryList = query!!.split("&")
            for (q in queryList){
                val kv = q.split("=")
                if(kv[0] == "mid") mid = kv[1]
            }
        }

        return mid
    }

    /**
     * Maps any angle into [0, 360): -30 gives 330 and 725 gives 5.
     */
    fun normalizeDegree(deg: Float): Float{
        var d = deg%360f
        if (0f > d) d += 360f
        return d
    }

    /**
     * Each preference helper reads or writes the app-wide default SharedPreferences.
     */
    fun getPreferenceString(key: String, defaultValue: String?): String? {
        val context = MyApplication.getInstance()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPreferences.getString(key, defaultValue)
    }

    /**
     * commit() writes synchronously, blocking the calling thread until the value is stored.
     */
    fun setPreferenceString(key: String, value: String){
        val context = MyApplication.getInstance()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        sharedPreferences.edit().putString(key, value).commit()
    }

    fun getPreferenceInt(key: String, defaultValue: Int): Int{
        val context = MyApplication.getInstance()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPreferences.getInt(key, defaultValue)
    }

    fun setPreferenceInt(key: String, value: Int){
        val context = MyApplication.getInstance()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        sharedPreferences.edit().putInt(key, value).commit()
    }

    fun getPreferenceBoolean(key: String, defaultValue: Boolean): Boolean{
        val context = MyApplication.getInstance()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    fun setPreferenceBoolean(key: String, value: Boolean){
        val context = MyApplication.getInstance()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        sharedPreferences.edit().putBoolean(key, value).commit()
    }
}

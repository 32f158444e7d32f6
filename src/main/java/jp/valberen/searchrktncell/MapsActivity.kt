/*
 * Main map screen. Once the map is ready it reads the stored radio info and my-map attributes,
 * replots today's log, and reloads my maps and MLS cells on coroutines. It then runs a main-thread
 * loop every DebugCellInfo.INTERVAL_MS. Each tick takes the latest GPS fix and the serving cell,
 * draws them into CellInfoView and the LCID view, and turns the registered cell into a LogVO that
 * is plotted, written to CSV and framed by the camera. The map, the managers and the LCID view
 * live in MyApplication. The loop starts only after onMapReady and with both permissions granted,
 * and onPause stops it.
 */
package jp.valberen.searchrktncell

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng

import cz.mroczis.netmonster.core.factory.NetMonsterFactory
import cz.mroczis.netmonster.core.model.cell.CellLte
import cz.mroczis.netmonster.core.model.connection.PrimaryConnection

import java.io.File

import jp.valberen.searchrktncell.data.LogVO
import jp.valberen.searchrktncell.util.LatLngArea
import jp.valberen.searchrktncell.util.Utils
import jp.valberen.searchrktncell.util.bandwidth
import jp.valberen.searchrktncell.util.ci
import jp.valberen.searchrktncell.util.gen
import jp.valberen.searchrktncell.util.mccString
import jp.valberen.searchrktncell.util.mncString
import jp.valberen.searchrktncell.util.pci
import jp.valberen.searchrktncell.util.rsrp
import jp.valberen.searchrktncell.util.tac
import jp.valberen.searchrktncell.util.timingAdvance

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MapsActivity : AppCompatActivity(), OnMapReadyCallback,
    SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        /**
         * Set in onCreate. Calling getInstance() before the first onCreate throws because the
         * lateinit is still unset.
         */
        private lateinit var instance: MapsActivity
        fun getInstance(): MapsActivity = instance

        private const val MLS_CACHE_NAME = "mls_cells.json"  // MLSセルリストのキャッシュ
        /**
         * hasPermissions requires every entry, so denying either one keeps the reading loop from
         * starting.
         */
        private val PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
        )
    }

    /**
     * reloadMyMap looks up its progress bar here by index, so valid indexes are 0 to 4.
     */
    val pBarMyMapAry = arrayOf(R.id.pBarMyMap1, R.id.pBarMyMap2, R.id.pBarMyMap3, R.id.pBarMyMap4, R.id.pBarMyMap5)
    /**
     * The last log for which a line to the my-map site was drawn; onLog compares each new log with
     * it through equalsId.
     */
    var prevDisplayedLogVO: LogVO? = null

    private lateinit var app: MyApplication
    private lateinit var cellInfoView: CellInfoView
    private lateinit var powerConnectionReceiver: PowerConnectionReceiver
    private val mainScope = CoroutineScope(Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())
    private var mapReady = false
    private var lastLocation: Location? = null
    private var debugCellInfo: DebugCellInfo? = null

    // INTERVAL_MS ごとに電波と位置を読む
    private val intervalRunnable = object : Runnable {
        // The runnable reposts itself after each run, so one post starts a chain that only
        // removeCallbacks ends.
        override fun run() {
            onInterval()
            handler.postDelayed(this, DebugCellInfo.INTERVAL_MS)
        }
    }
    private val locationListener = LocationListener { location -> lastLocation = location }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        app = MyApplication.getInstance()
        setContentView(R.layout.activity_maps)
        cellInfoView = findViewById(R.id.cellInfoView)
        app.lcidView = findViewById(R.id.lcidView)
        powerConnectionReceiver = PowerConnectionReceiver(this, window)
        if (!hasPermissions()) {
            // The result arrives in onRequestPermissionsResult, which retries startInterval
            // whatever the outcome.
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1)
        }
        if (DebugCellInfo.DEBUG_CELL_INFO_ENABLE) {
            debugCellInfo = DebugCellInfo().also { it.init() }
        }
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        app.mMap = googleMap
        googleMap.setInfoWindowAdapter(CustomInfoWindowAdapter(this))
        app.myMapManager.initMidAttributeMap()
        app.mlsManager.readRadioInfo()
        // The filters are read before the log is replotted, so excluded TACs and plot switches
        // also apply to the replayed points.
        initRecordManager()
        app.recordManager.readLog(Utils.createLogFileObj(this))
        app.recordManager.rePlot(googleMap)
        mainScope.launch { reloadAllMyMaps(app, false) }
        readMlsAsync(false)
        powerConnectionReceiver.setScreenOn()
        // This is set before startInterval, which returns early while it is false. An onResume
        // that runs before the map is ready starts nothing, so this call is what starts the loop.
        mapReady = true
        startInterval()
    }

    override fun onResume() {
        super.onResume()
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current charging state as
        // soon as it registers.
        registerReceiver(powerConnectionReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        startInterval()
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(powerConnectionReceiver)
        handler.removeCallbacks(intervalRunnable)
        getSystemService(LocationManager::class.java).removeUpdates(locationListener)
    }

    private fun hasPermissions() = PERMISSIONS.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    private fun startInterval() {
        // onResume, onMapReady and the permission result all call this method; removing the
        // callbacks first keeps two chains from ticking at once.
        handler.removeCallbacks(intervalRunnable)
        if (!mapReady || !hasPermissions()) return
        val locationManager = getSystemService(LocationManager::class.java)
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, DebugCellInfo.INTERVAL_MS, 0f, locationListener
        )
        // If no fix has arrived yet, the first tick is seeded with the last known GPS fix. This
        // may still be null, and onInterval then skips ticks until a fix comes.
        lastLocation = lastLocation ?: locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        handler.post(intervalRunnable)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        startInterval()
    }

    // 1回分の読み取り
    private fun onInterval() {
        val debug = debugCellInfo
        if (debug != null && debug.isAvailable()) {
            val logList = mutableListOf<LogVO>()
            debug.getLog(logList)
            for (logVO in logList) {
                app.lcidView.drawLcid(logVO.ci)
                onLog(logVO, LatLng(logVO.lat, logVO.lng))
            }
            return
        }
        // Without a fix, nothing is shown or recorded this tick, not even out of service.
        val location = lastLocation ?: return
        val latLng = LatLng(location.latitude, location.longitude)

        // 表示: netmonster のセルから主回線を選ぶ
        val cells = NetMonsterFactory.get(this).getCells()
        val mnc = Utils.getActiveMnc(cells)
        // The display uses the first cell that is the primary connection on the active MNC; a
        // primary cell of another network is ignored.
        val primary = cells.firstOrNull { it.connectionStatus is PrimaryConnection && it.network?.mnc == mnc }
        if (primary == null) {
            cellInfoView.drawCellInfoViewOutOfService()
            return
        }
        cellInfoView.drawCellInfoView(primary, latLng)
        if (primary is CellLte && primary.eci != null) {
            app.lcidView.drawLcid(primary.eci.toLong())
        }

        // 記録: 登録中の CellInfo から LogVO を作る
        val tm = getSystemService(TelephonyManager::class.java)
        // Recording uses a second source: the first registered TelephonyManager cell on the same
        // MNC. A null list or no match ends the tick after the display has already been updated.
        val cellInfo = tm.allCellInfo?.firstOrNull { it.isRegistered && it.mncString == mnc } ?: return
        // Location time is in milliseconds and the log keeps whole seconds; for example,
        // 1700000000123 becomes 1700000000.
        val logVO = LogVO(
            (location.time / 1000).toInt(), location.latitude, location.longitude,
            cellInfo.mccString, cellInfo.mncString, cellInfo.tac, cellInfo.ci,
            cellInfo.rsrp, cellInfo.bandwidth, cellInfo.timingAdvance, cellInfo.pci, cellInfo.gen
        )
        onLog(logVO, latLng)
    }

    private fun onLog(logVO: LogVO, latLng: LatLng) {
        val mMap = app.mMap
        app.recordManager.plotAndLog(mMap, logVO)
        app.recordManager.writeCsvLog(logVO, Utils.createLogFileObj(this))
        // セルが変わったらマイマップの基地局へ線を引く
        if (!logVO.equalsId(prevDisplayedLogVO)) {
            app.myMapManager.drawLine(this, latLng, logVO, mMap)
            prevDisplayedLogVO = logVO
        }
        app.mlsManager.drawMlsCells(this, latLng, logVO, mMap)

        // カメラ: 現在地と基地局が入る範囲
        val area = LatLngArea(latLng)
        app.myMapManager.myMapLL?.let { area.include(it) }
        app.mlsManager.foundMlsLLs?.forEach { area.include(it) }
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(area.build(), 0))
    }

    fun initRecordManager() {
        app.recordManager.bPlotPartner = Utils.getPreferenceBoolean("plotPartner", true)
        app.recordManager.bPlotMyMapCell = Utils.getPreferenceBoolean("plotMyMapCell", true)
        app.recordManager.setExcludeTac(Utils.getPreferenceString("excludeTac", "") ?: "")
    }

    /**
     * マイマップを1つ再読み込み (ダウンロード・パースは別スレッド)
     */
    suspend fun reloadMyMap(index: Int, key: String, bReload: Boolean) {
        val pBar = findViewById<ProgressBar>(pBarMyMapAry[index])
        setVisibilityAsync(pBar, View.VISIBLE)
        val result = resultOf { app.myMapManager.readMyMap(index, key, bReload) }
        reloadMyMapResult(result, app, index, pBar)
    }

    // 別スレッドで実行し、成功なら "OK"、失敗ならそのメッセージを返す
    private suspend fun resultOf(block: () -> Unit): String = withContext(Dispatchers.IO) {
        // Only Exception is caught, so an Error still reaches the caller. A null message falls
        // back to toString, so the returned text is never null.
        try {
            block()
            "OK"
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }

    private fun readMlsAsync(bReload: Boolean) {
        val url = Utils.getPreferenceString("mlsUrl", "") ?: ""
        if (url == "") return
        mainScope.launch {
            // bReload is true only when the URL preference itself changed; the cache file lives in
            // cacheDir.
            readMlsResult(resultOf { app.mlsManager.readMls(url, File(cacheDir, MLS_CACHE_NAME), bReload) })
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key matches no branch. Any my-map URL key, or that key with "Enable" appended,
        // reloads all my maps with bReload true.
        when (key) {
            in app.myMapManager.myMapUrlKeys, in app.myMapManager.myMapUrlKeys.map { it + "Enable" } ->
                mainScope.launch { reloadAllMyMaps(app, true) }
            "plotPartner", "plotMyMapCell", "excludeTac" -> {
                initRecordManager()
                app.recordManager.rePlot(app.mMap)
            }
            "keepScreenOn" -> powerConnectionReceiver.setScreenOn()
            "mlsUrl" -> readMlsAsync(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_maps, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

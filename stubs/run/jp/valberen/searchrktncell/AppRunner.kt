// スタブ: 起動ランナー。Robolectric (ホスト) 上で本物のアプリを起動し、端末の役だけをする。
// 権限を与え、設定 (-Dsettings=key=value のファイル) を入れ、MapsActivity を起動し、
// ドライブファイル (-Ddrive=) を1周期1行で流す。最後に画面の PNG (-Dpng=) を保存し、
// 地図スタブの中身と CSV ログの場所を表示する (CSV は -Dcsv= にコピー)。
package jp.valberen.searchrktncell

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.preference.PreferenceManager
import jp.valberen.searchrktncell.util.Utils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
class AppRunner {
    private val intKeys = setOf("radioInfoTaThreshold", "radioInfoRsrpThreshold")

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as MyApplication
        Device.grantPermissions(app)
        val editor = PreferenceManager.getDefaultSharedPreferences(app).edit()
        System.getProperty("settings")?.takeIf { it.isNotEmpty() }?.let { File(it).readLines() }.orEmpty()
            .filter { "=" in it && !it.startsWith("#") }.forEach {
                val (key, value) = it.split("=", limit = 2)
                when {
                    value == "true" || value == "false" -> editor.putBoolean(key, value.toBoolean())
                    key in intKeys -> editor.putInt(key, value.toInt())
                    else -> editor.putString(key, value)
                }
            }
        editor.commit()

        val activity = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        waitForBackground()
        val drive = File(System.getProperty("drive", "stubs/sample-drive.csv")).readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
        for (line in drive) {
            Device.feed(app, Device.parse(line))
            Device.step()
            waitForBackground()
        }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("png", "target/app-screen.png"))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val map = app.mMap
        println("== markers (${map.markers.size})")
        map.markers.forEach { println("${it.title} | ${it.snippet} | ${it.position} | visible=${it.isVisible}") }
        println("== polylines (${map.polylines.size})")
        map.polylines.forEach { println(it.points) }
        println("== polygons (${map.polygons.size})")
        map.polygons.forEach { println(it.points) }
        println("== camera ${map.cameraBounds?.southwest} - ${map.cameraBounds?.northeast}")
        println("== screen: ${png.absolutePath}")
        val csv = Utils.createLogFileObj(app)
        val csvCopy = File(System.getProperty("csv", "target/app-log.csv"))
        if (csv.exists()) csv.copyTo(csvCopy, overwrite = true)
        println("== csv log: ${csv.absolutePath} (copied to ${csvCopy.absolutePath})")
    }

    // ダウンロードや Room は別スレッドで動くので少し待つ
    private fun waitForBackground() {
        repeat(10) {
            Thread.sleep(100)
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        }
    }
}

/*
 * Tests the settings screen under Robolectric. openSettings() builds MapsActivity, clicks its
 * settings menu item, and builds SettingsActivity from the intent that the click started, so both
 * activities are alive together. pref() looks up rows in the SettingsFragment by key.
 * pickDocument() clicks a button and answers the document picker it opened with a file URI. Each
 * test seeds SharedPreferences or Room before opening the screen, then checks rows and summaries,
 * a window flag, deletion, and an export/import round trip through a JSON file.
 */
package jp.valberen.searchrktncell

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import androidx.preference.DropDownPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import jp.valberen.searchrktncell.room.GoogleMyMapEntity
import jp.valberen.searchrktncell.room.RadioInfoEntity
import jp.valberen.searchrktncell.setting.SettingsFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** 設定画面 (ジョブ 10〜13) */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication() as MyApplication
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    private fun openSettings(): Pair<MapsActivity, SettingsActivity> {
        val maps = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        shadowOf(maps).clickMenuItem(R.id.action_settings)
        // nextStartedActivity is the intent that the menu click sent, so SettingsActivity starts
        // with whatever that intent carries.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(maps).nextStartedActivity).setup().get()
        return maps to settings
    }

    /**
     * The !! makes a missing key fail right here instead of at the later use.
     */
    private fun <T : Preference> SettingsActivity.pref(key: String): T =
        (supportFragmentManager.findFragmentById(R.id.settings) as SettingsFragment).findPreference(key)!!

    /** ボタンを押し、開かれた文書選択に file を返す */
    private fun SettingsActivity.pickDocument(button: String, file: File): String {
        // receiveResult passes a RESULT_OK intent carrying the file URI back to the activity, as a
        // picker would. The method returns the picker intent's action so the caller can tell a
        // create request from an open request.
        pref<Preference>(button).performClick()
        val request = shadowOf(this).nextStartedActivityForResult.intent
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return request.action!!
    }

    @Test
    fun opensFromMenuAndShowsEveryRow() {
        // Slots 2 and 3 are set and disabled. mid1 is given a name in Room, while mid2 has none.
        prefs.edit().putString("myMapUrl2", "https://www.google.com/maps/d/viewer?mid=mid1")
            .putString("myMapUrl3", "https://www.google.com/maps/d/viewer?mid=mid2").putBoolean("myMapUrl2Enable", false)
            .putBoolean("myMapUrl3Enable", false).commit()
        runBlocking { MyApplication.database.googleMyMapDao().upsert(GoogleMyMapEntity("mid1", "名前", "")) }
        val (_, settings) = openSettings()
        // Waits until the manager has loaded the mid attributes from Room, which happens in the
        // background.
        waitUntil { app.myMapManager.midAttributeMap.isNotEmpty() }
        // The expected keys are the fixed rows plus each my-map URL key together with the same key
        // followed by Enable.
        val keys = listOf("version", "bwFromEarfcn", "maxDistance", "minDistance", "keepScreenOn", "dbmBarDesign",
            "countermeasuresForTaNotBeingUpdated", "plotMyMapCell", "plotPartner", "excludeTac", "mlsUrl",
            "radioInfoTaThreshold", "radioInfoRsrpThreshold", "deleteAllRadioInfoButton", "exportPreferenceButton",
            "importPreferenceButton") + app.myMapManager.myMapUrlKeys.flatMap { listOf(it, it + "Enable") }
        // The key is passed as the assertNotNull message, so a failure names the missing row.
        keys.forEach { assertNotNull(it, settings.pref<Preference>(it)) }
        assertEquals("1.0.0", settings.pref<Preference>("version").summary)
        assertTrue(settings.pref<Preference>("bwFromEarfcn").isVisible)
        // An unset slot should show 未設定, a mid with a stored name should show that name, and a mid
        // without one should show the mid itself.
        assertEquals(listOf("未設定", "名前", "mid2"), listOf("myMapUrl", "myMapUrl2", "myMapUrl3").map {
            settings.pref<Preference>(it).summary.toString()
        })
    }

    @Test
    fun changeOnSettingsScreenReachesMainScreen() {
        val (maps, settings) = openSettings()
        // Setting the value on the settings screen must reach the already open MapsActivity window
        // as FLAG_KEEP_SCREEN_ON.
        settings.pref<DropDownPreference>("keepScreenOn").value = "ON"
        assertTrue(maps.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun deleteAllBestRadioPoints() {
        runBlocking { MyApplication.database.radioInfoDao().upsert(RadioInfoEntity(1, 35f, 139f, 0, -60)) }
        val (_, settings) = openSettings()
        // Waits until the in-memory map has been filled from Room, so that the deletion is seen
        // clearing a non-empty map.
        waitUntil { app.mlsManager.radioInfoMap.isNotEmpty() }
        settings.pref<Preference>("deleteAllRadioInfoButton").performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the dialog is confirmed, both the Room table and the in-memory map must be empty.
        waitUntil { runBlocking { MyApplication.database.radioInfoDao().loadAllRadioInfos() }.isEmpty() }
        assertTrue(app.mlsManager.radioInfoMap.isEmpty())
    }

    @Test
    fun exportThenImportGivesBackTheSameSettingsAndRestarts() {
        // Seeds one preference of each stored type: String, Int and Boolean.
        prefs.edit().putString("maxDistance", "5000").putInt("radioInfoTaThreshold", 3)
            .putBoolean("plotPartner", false).putString("keepScreenOn", "POWER").commit()
        val (_, settings) = openSettings()
        // The snapshot is taken after the screen opens, so anything the screen writes when it
        // opens is part of the expected set.
        val saved = prefs.all.toMap()
        val file = File(app.cacheDir, "settings.json")
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, settings.pickDocument("exportPreferenceButton", file))
        assertTrue(settings.isFinishing)
        // maxDistance is stored as a String, so it must appear as a quoted JSON string.
        assertTrue(file.readText().contains("\"maxDistance\":\"5000\""))

        // After clearing the preferences, a fresh SettingsActivity is built directly and imports
        // the file.
        prefs.edit().clear().commit()
        val importer = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, importer.pickDocument("importPreferenceButton", file))
        // The import must restore exactly the snapshot, with the same keys, values and types, and
        // must then start MapsActivity.
        assertEquals(saved, prefs.all.toMap())
        assertEquals(MapsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun importSkipsUnknownKeysAndWrongTypes() {
        val file = File(app.cacheDir, "in.json")
        // In this file, excludeTac is a string, the RSRP threshold is a number, the TA threshold
        // is the non-numeric string abc, and there is one key the app does not define.
        file.writeText("""{"excludeTac":"100","radioInfoRsrpThreshold":-80,"radioInfoTaThreshold":"abc","unknownKey":"x"}""")
        val (_, settings) = openSettings()
        settings.pickDocument("importPreferenceButton", file)
        // The ?: turns an absent key into false. The test expects 100 and -80 to be kept, the TA
        // threshold to read back as 1 rather than abc, and unknownKey never to be written.
        assertEquals(listOf("100", -80, 1, false), listOf("excludeTac", "radioInfoRsrpThreshold", "radioInfoTaThreshold", "unknownKey")
            .map { prefs.all[it] ?: prefs.contains(it) })
    }
}

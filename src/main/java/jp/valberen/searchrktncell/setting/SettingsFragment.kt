/*
 * Builds the app's settings screen from the root_preferences XML and adds what the XML cannot
 * express: summaries for the map URL fields, a digit limit, a confirm dialog before clearing
 * recorded points, and buttons that export or import the shared preferences as a JSON document.
 * Export and import go through the system document picker. Each button launches an intent through
 * a result launcher that is registered when the fragment is constructed, and that launcher's
 * callback writes to or reads from the chosen URI. On import, the same XML resource is parsed to
 * learn which keys exist and whether each holds a string, int or boolean, so only declared keys
 * are written back with the matching type, and the app is then restarted. While the fragment is
 * resumed, the MapsActivity instance is registered as a listener for preference changes; it is
 * unregistered on pause.
 */
package jp.valberen.searchrktncell.setting

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import jp.valberen.searchrktncell.MapsActivity
import jp.valberen.searchrktncell.MyApplication
import jp.valberen.searchrktncell.R
import jp.valberen.searchrktncell.util.Utils
import org.xmlpull.v1.XmlPullParser

/**
 * Hosted by an activity that this fragment finishes after a successful export.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Runs when the preference hierarchy is created. Every findPreference lookup is null-tolerant,
     * so a key missing from the XML just skips its setup.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey)

        // こいつを表示
        val versionPref = findPreference<Preference>("version")
        // Shows the installed versionName, or "x.x.x" when the package lookup fails. The summary
        // stays unset while the fragment has no context.
        versionPref?.summary = context?.let { getVersionName(it) }

        // ANDROID 9.0 以上ならこれ使う
        if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
            val bwFromEarfcnPreference = findPreference<SwitchPreference>("bwFromEarfcn")
            bwFromEarfcnPreference?.isVisible = true
        }

        // One provider is shared by all five map URL fields. An empty mid gives "未設定". A mid whose
        // entry in myMapManager's midAttributeMap has a non-empty name gives that name. Any other
        // mid is shown as it is. Any exception falls back to the raw URL text.
        val myMapUrlSummaryProvider =
            Preference.SummaryProvider<EditTextPreference> { preference ->

            try {
                val mid = Utils.getMyMapMidFromUrl(preference.text)
                if (mid == "") {
                    "未設定"
                } else {
                    val app = MyApplication.getInstance()
                    val entity = app.myMapManager.midAttributeMap[mid]
                    val attrText: String? = entity?.name
                    if (!TextUtils.isEmpty(attrText)) attrText!!
                    else mid
                }
            } catch (e: Exception) {
                // 一応何か起きたときもう一つの選択肢使う
                preference.text
            }
        }

        findPreference<EditTextPreference>("myMapUrl")?.summaryProvider = myMapUrlSummaryProvider
        findPreference<EditTextPreference>("myMapUrl2")?.summaryProvider = myMapUrlSummaryProvider
        findPreference<EditTextPreference>("myMapUrl3")?.summaryProvider = myMapUrlSummaryProvider
        findPreference<EditTextPreference>("myMapUrl4")?.summaryProvider = myMapUrlSummaryProvider
        findPreference<EditTextPreference>("myMapUrl5")?.summaryProvider = myMapUrlSummaryProvider

        val maxDistancePreference = findPreference<EditTextPreference>("maxDistance")
        if (maxDistancePreference != null) {
            // Runs each time the edit dialog binds. Input is limited to at most 6 digits (up to
            // 999999), and the existing text is selected so that typing replaces it.
            maxDistancePreference.setOnBindEditTextListener { editText ->
                editText.inputType = InputType.TYPE_CLASS_NUMBER
                editText.selectAll()
                editText.filters = arrayOf(
                    InputFilter.LengthFilter(6)
                )
            }
        }

        val deleteAllRadioInfoButtonPref = findPreference<Preference>("deleteAllRadioInfoButton")
        if (deleteAllRadioInfoButtonPref != null) {
            // The click only opens a dialog. clearRadioInfo runs only when the positive button is
            // pressed; cancel does nothing.
            deleteAllRadioInfoButtonPref.onPreferenceClickListener =
                Preference.OnPreferenceClickListener { _ ->
                    AlertDialog.Builder(context)
                        .setMessage("記録した最良電測ポイントを全て消去します。\nよろしいですか？")
                        .setNegativeButton("キャンセル", null)
                        .setPositiveButton("消去する") { _ , _ ->
                            MyApplication.getInstance().mlsManager.clearRadioInfo()
                        }
                        .show()

                    // ここ本来リターンは Boolean仕事してないからどっちでもえぇんやけど
                    true
                }
        }

        val exportPreferenceButtonPref = findPreference<Preference>("exportPreferenceButton")
        if (exportPreferenceButtonPref != null) {
            // Only opens the save picker; the file is written later in
            // exportPreferenceResultLauncher's callback.
            exportPreferenceButtonPref.onPreferenceClickListener =
                Preference.OnPreferenceClickListener { _ ->
                    exportPreference()

                    // ここ本来リターンは Boolean仕事してないからどっちでもえぇんやけど
                    true
                }
        }

        val importPreferenceButtonPref = findPreference<Preference>("importPreferenceButton")
        if (importPreferenceButtonPref != null) {
            // Only opens the open picker; values are applied later in
            // importPreferenceResultLauncher's callback.
            importPreferenceButtonPref.onPreferenceClickListener =
                Preference.OnPreferenceClickListener { _ ->
                    importPreference()

                    // ここ本来リターンは Boolean仕事してないからどっちでもえぇんやけど
                    true
                }
        }

    }

    private fun getVersionName(context: Context): String? {
        return try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(
                context.packageName, PackageManager.GET_META_DATA
            )
            // The + "" turns a null versionName into the text "null" instead of returning null.
            packageInfo.versionName + ""
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "x.x.x"
        }
    }

    /**
     * Registered as a property initializer so it exists before the fragment starts, as the
     * Activity Result API requires. Only RESULT_OK with a non-null URI writes the file and
     * finishes the hosting activity. A cancelled picker leaves the screen open.
     */
    private val exportPreferenceResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val intentData = result.data
                val uri = intentData?.data
                if (uri != null) {
                    exportPreferenceToUri(uri)
                    // せっかくなのでこの設定画面を閉じてあげようか
                    activity?.finish()
                }
            }
        }

    private fun exportPreference() {
        val now = LocalDateTime.now()
        // The pattern gives a zero-padded year-month-day, which the suggested file name ends with
        // before .json.
        val dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd")

        val yyyymmdd = now.format(dtf)
        // 言わずと知れた日付です
        val fileName = "楽天電測設定$yyyymmdd.json"

        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/json"
            putExtra(Intent.EXTRA_TITLE, fileName)
        }

        exportPreferenceResultLauncher.launch(intent)
    }

    /**
     * Writes through the application context's ContentResolver. If any link in that chain is null,
     * nothing is written and no error is raised.
     */
    private fun exportPreferenceToUri(uri: Uri) {
        try {
            context?.applicationContext?.contentResolver?.openOutputStream(uri)?.use { outputStream ->
                with(preferenceManager) {
                    // With no SharedPreferences, this return leaves exportPreferenceToUri
                    // entirely, and use still closes the stream.
                    val map = sharedPreferences?.all ?: return

                    // Copied into a mutable map so that keys can be removed from the export
                    // without touching the stored preferences.
                    val mutableMap = map.toMutableMap()


                    //ボタンの状態は保持しなくてえぇし、そもそも値持ってないから外からわ消しておく
                    mutableMap.remove("deleteAllRadioInfoButton")
                    mutableMap.remove("version")
                    mutableMap.remove("exportPreferenceButton")
                    mutableMap.remove("importPreferenceButton")
                    // こいつはシステムの物なのでいらない子です
                    mutableMap.remove("destination")

                    // OutputStream を BufferedWriter でラップする
                    // これによりバッファリングが可能になり、効率的な書き込みが行える
                    BufferedWriter(
                        OutputStreamWriter(outputStream, StandardCharsets.UTF_8),
                        16 * 512
                    ).use { writer ->
                        writer.write(Gson().toJson(mutableMap))
                    }
                }
            }
        } catch (e: Exception) {
            // I/O and serialization errors are only logged and the user sees no message, so the
            // caller still finishes the activity.
            e.printStackTrace()
        }
    }

    /**
     * The app is restarted whenever the picker returns a URI, even if importPreferenceFromUri only
     * logged an error, because that method swallows its exceptions.
     */
    private val importPreferenceResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val resultData = result.data
                if ((resultData != null) && (resultData.data != null)) {
                    val uri = resultData.data!!
                    importPreferenceFromUri(uri)

                    // ここで アプリを再読み込みさせる
                    val app = MyApplication.getInstance()
                    app.restartApp()
                }
            }
        }

    private fun importPreference() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/json"
        }

        importPreferenceResultLauncher.launch(intent)
    }

    /**
     * Reads the whole file, parses it with Gson into a raw Map, and writes each entry whose key is
     * declared in root_preferences, converted by its declared type.
     */
    private fun importPreferenceFromUri(uri: Uri) {
        try {
            context?.applicationContext?.contentResolver?.openInputStream(uri)?.use { inputStream ->
                val br = BufferedReader(
                    InputStreamReader(inputStream, StandardCharsets.UTF_8),
                    16 * 512
                )

                // 全部ドッと読み込む
                val str = br.readText()

                // そしてJSONにぶち込むわ
                val gson = Gson()
                // Input that is not a JSON object makes fromJson throw. That exception reaches the
                // outer catch before any key is written.
                val map = gson.fromJson(str, Map::class.java)

                // 読み込み終わったのでもう閉じる
                br.close()

                // 後でこの型のチェックに使用する
                val keyTypeMap = getKeyTypeMap()

                val entries = map.entries
                for (oneEntry in entries) {
                    // JSON object keys are always strings, so this cast holds for any map Gson
                    // returns here.
                    val key = oneEntry.key as String

                    // key保存されていなければそいつは無視します
                    if (!keyTypeMap.containsKey(key)) {
                        continue
                    }

                    // Each type branch has its own catch, so one bad value is skipped while the
                    // remaining keys still import.
                    if (keyTypeMap[key] == "string") {
                        try {
                            // A null value throws on !!, and that key keeps its current setting.
                            val value = oneEntry.value!!.toString()

                            Utils.setPreferenceString(key, value)
                        }
                        catch (_: Exception) {
                            // 何か起きたときは無視（共有時に古い内容の物を読み込めばそうなる可能性ある）
                        }
                    } else if (keyTypeMap[key] == "int") {
                        // Worked example: 3.0 becomes BigDecimal 3.0, and intValueExact gives 3. A
                        // value of 3.5, or one beyond the Int range, throws ArithmeticException
                        // and is skipped. A null value becomes the text "null", fails
                        // toBigDecimal, and is skipped too.
                        try {
                            // Gson は数値を Double で返す (3 → 3.0) ので整数値だけを受け取る
                            val value = oneEntry.value.toString().toBigDecimal().intValueExact()

                            Utils.setPreferenceInt(key, value)
                        }
                        catch (_: Exception) {
                            // 何か起きたときは無視（共有時に古い内容の物を読み込めばそうなる可能性ある）
                        }
                    } else if (keyTypeMap[key] == "bool") {
                        try {
                            // toBoolean gives true only for "true" in any letter case. Any other
                            // text, such as "1", is stored as false.
                            val value = oneEntry.value!!.toString().toBoolean()

                            Utils.setPreferenceBoolean(key, value)
                        }
                        catch (_: Exception) {
                            // 何か起きたときは無視（共有時に古い内容の物を読み込めばそうなる可能性ある）
                        }
                    } else {
                        throw Exception("実装しなきゃ！")
                    }
                }
            }
        } catch (e: Exception) {
            // Errors outside the per-key catches, such as an unreadable stream or malformed JSON,
            // stop the import there. Keys already written stay written.
            e.printStackTrace()
        }
    }

    /**
     * Walks the compiled preferences XML and maps each key attribute to a type: "string" for
     * EditText and DropDown preferences, "int" for SeekBar, and "bool" for Switch.
     * PreferenceScreen and plain Preference tags are skipped, so the button and version entries
     * never enter the map. Any other tag throws, which aborts the import through the caller's
     * catch.
     */
    private fun getKeyTypeMap(): Map<String, String> {
        val outMap = mutableMapOf<String, String>()
        // Null while the fragment is detached; the method then returns an empty map, so nothing is
        // imported.
        val parser = context?.resources?.getXml(R.xml.root_preferences)

        if (parser != null) {
            // The parser starts at START_DOCUMENT, and next() advances one event per pass until
            // END_DOCUMENT.
            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    val tagName = parser.name ?: throw Exception("実装しなきゃ！")
                    if ((tagName == "PreferenceScreen") || (tagName == "Preference")) {
                        // そのまま何もせず（パスする）
                    } else {
                        // ここで タイプを取得する
                        var type: String
                        type = if (tagName == "EditTextPreference") {
                            "string"
                        } else if (tagName == "SeekBarPreference") {
                            "int"
                        } else if (tagName == "SwitchPreference") {
                            "bool"
                        } else if (tagName == "DropDownPreference") {
                            "string"
                        } else {
                            // 未対応のタグなら例外を投げる
                            throw Exception("実装しなきゃ！")
                        }

                        // このキー値を保存する
                        val key =
                            parser.getAttributeValue("http://schemas.android.com/apk/res-auto", "key")

                        // Mapにぶち込む
                        outMap[key] = type
                    }
                }

                parser.next()
            }

            parser.close()
        }

        return outMap
    }

    /**
     * Paired with onPause, so MapsActivity receives preference changes only while this screen is
     * in the foreground.
     */
    override fun onResume() {
        super.onResume()
        val activity = MapsActivity.getInstance()
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(activity)
    }

    override fun onPause() {
        super.onPause()
        val activity = MapsActivity.getInstance()
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(activity)
    }
}

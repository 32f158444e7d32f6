/*
 * Settings screen that hosts SettingsFragment and shows an up button in the action bar.
 */
package jp.valberen.searchrktncell

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import jp.valberen.searchrktncell.setting.SettingsFragment

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // On recreation the fragment manager restores the fragment itself, so it is added only on
        // a first start.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.settings, SettingsFragment()).commit()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
}

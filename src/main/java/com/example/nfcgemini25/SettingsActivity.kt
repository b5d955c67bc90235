/*
 * Shows four on/off switches, fills them from the private SharedPreferences file PREFS_NAME and
 * writes each change back at once under that switch's own key. onCreate binds the views, then
 * calls loadSettings before setupSwitchListeners. Setting isChecked while no listener is attached
 * keeps the loaded values from being saved again, so keys that were never stored stay absent
 * rather than being written with their defaults.
 */
package com.example.nfcgemini25

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.switchmaterial.SwitchMaterial

class SettingsActivity : AppCompatActivity() {

    private lateinit var sharedPreferences: SharedPreferences

    // UI-Elemente (Switches)
    private lateinit var switchKeineDoppeleintraege: SwitchMaterial
    private lateinit var switchSendToken: SwitchMaterial
    private lateinit var switchSetting1: SwitchMaterial
    private lateinit var switchSetting2: SwitchMaterial

    companion object {
        private const val TAG = "SettingsActivity"
        /**
         * Keys and file name tie stored values to these switches; renaming a key leaves the old
         * value unreachable and the switch falls back to its default.
         */
        const val PREFS_NAME = "MyAppSettingsPrefs" // Eindeutiger Name für SharedPreferences

        // Schlüssel für die Einstellungen
        const val KEY_KEINE_DOPPELEINTRAEGE = "keine_doppeleintraege"
        const val KEY_SEND_TOKEN = "send_token"
        const val KEY_SETTING_1 = "setting_1"
        const val KEY_SETTING_2 = "setting_2"

        // Standardwerte für Switches, wenn keine gespeicherte Einstellung vorhanden ist
        const val DEFAULT_KEINE_DOPPELEINTRAEGE = true
        const val DEFAULT_SEND_TOKEN = false
        const val DEFAULT_SETTING_1 = true
        const val DEFAULT_SETTING_2 = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // UI-Elemente initialisieren (Switches)
        switchKeineDoppeleintraege = findViewById(R.id.switchKeineDoppeleintraege)
        switchSendToken = findViewById(R.id.switchSendToken)
        switchSetting1 = findViewById(R.id.switchSetting1)
        switchSetting2 = findViewById(R.id.switchSetting2)

        // Must run before setupSwitchListeners, otherwise each isChecked assignment would fire
        // saveSetting.
        loadSettings()
        setupSwitchListeners()
    }

    /**
     * getBoolean returns the given default when the key is missing, e.g. a fresh install shows
     * KeineDoppeleintraege on and SendToken off.
     */
    private fun loadSettings() {
        // Lade alle Switch-Einstellungen mit ihren Standardwerten
        switchKeineDoppeleintraege.isChecked = sharedPreferences.getBoolean(KEY_KEINE_DOPPELEINTRAEGE, DEFAULT_KEINE_DOPPELEINTRAEGE)
        switchSendToken.isChecked = sharedPreferences.getBoolean(KEY_SEND_TOKEN, DEFAULT_SEND_TOKEN)
        switchSetting1.isChecked = sharedPreferences.getBoolean(KEY_SETTING_1, DEFAULT_SETTING_1)
        switchSetting2.isChecked = sharedPreferences.getBoolean(KEY_SETTING_2, DEFAULT_SETTING_2)

        Log.d(TAG, "Einstellungen geladen.")
    }

    /**
     * Each listener saves only its own key, so one toggle never rewrites the other three settings.
     */
    private fun setupSwitchListeners() {
        // Listener für alle Switches setzen und saveSetting mit dem richtigen Schlüssel aufrufen
        switchKeineDoppeleintraege.setOnCheckedChangeListener { _, isChecked ->
            saveSetting(KEY_KEINE_DOPPELEINTRAEGE, isChecked)
        }
        switchSendToken.setOnCheckedChangeListener { _, isChecked ->
            saveSetting(KEY_SEND_TOKEN, isChecked)
        }
        switchSetting1.setOnCheckedChangeListener { _, isChecked ->
            saveSetting(KEY_SETTING_1, isChecked)
        }
        switchSetting2.setOnCheckedChangeListener { _, isChecked ->
            saveSetting(KEY_SETTING_2, isChecked)
        }
    }

    private fun saveSetting(key: String, value: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(key, value)
        // apply updates the in-memory values immediately, so later reads in this process already
        // see the new state while the disk write finishes in the background.
        editor.apply() // .apply() ist asynchron, .commit() ist synchron.
        Log.d(TAG, "Einstellung '$key' gespeichert: $value")
    }
}

/*
 * Shows three trip display switches and a status line for the imported rates, and lets the user
 * import a rate CSV or open the rate editor. Switch states are read from FahrtenSettingsStore in
 * onCreate and written back on every toggle. An import goes through the OpenDocument picker into
 * FahrtenRatesRepository.importCsv. The status line is rebuilt from FahrtenRatesRepository after a
 * successful import, in onCreate and on every resume.
 */
package com.example.nfcgemini25

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial

// Einstellungen für die Fahrten-Anzeige (Jahr / Enddatum / Ziel) sowie Import und Bearbeitung der Sätze.
class FahrtenSettingsActivity : AppCompatActivity() {

    /**
     * All views are bound in onCreate, and touching them before that throws because they are
     * lateinit.
     */
    private lateinit var showYearSwitch: SwitchMaterial
    private lateinit var showEndDateSwitch: SwitchMaterial
    private lateinit var showDestinationSwitch: SwitchMaterial
    private lateinit var ratesStatusTextView: TextView
    private lateinit var importRatesButton: Button
    private lateinit var editRatesButton: Button

    // Importiert die gewählte CSV-Datei mit Sätzen und meldet Fehler per Dialog.
    private val importRatesLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            // A null uri means no document was chosen, and then nothing happens.
            try {
                // A null stream is turned into an exception, so it ends in the same error dialog
                // as a failed import.
                val inputStream = contentResolver.openInputStream(uri)
                    ?: throw IllegalArgumentException("Datei konnte nicht gelesen werden.")
                // use closes the stream whether importCsv returns or throws, and the status
                // refresh and toast only follow a successful import.
                inputStream.use { stream ->
                    FahrtenRatesRepository.importCsv(this, stream)
                    refreshRatesStatus()
                    Toast.makeText(this, R.string.fahrten_rates_imported, Toast.LENGTH_SHORT).show()
                }
            } catch (exception: Exception) {
                // Any exception, from opening the stream or from the import, is shown with its
                // localized message, falling back to the plain message.
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.fahrten_error_title)
                    .setMessage(getString(R.string.fahrten_rates_import_failed, exception.localizedMessage ?: exception.message))
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fahrten_settings)
        title = getString(R.string.fahrten_settings_title)

        showYearSwitch = findViewById(R.id.fahrtenSettingsShowYearSwitch)
        showEndDateSwitch = findViewById(R.id.fahrtenSettingsShowEndDateSwitch)
        showDestinationSwitch = findViewById(R.id.fahrtenSettingsShowDestinationSwitch)
        ratesStatusTextView = findViewById(R.id.fahrtenSettingsRatesStatusTextView)
        importRatesButton = findViewById(R.id.fahrtenSettingsImportRatesButton)
        editRatesButton = findViewById(R.id.fahrtenSettingsEditRatesButton)

        // The stored values are applied before the listeners are attached, so this setup does not
        // write them back to the store.
        showYearSwitch.isChecked = FahrtenSettingsStore.showYear(this)
        showEndDateSwitch.isChecked = FahrtenSettingsStore.showEndDate(this)
        showDestinationSwitch.isChecked = FahrtenSettingsStore.showDestination(this)

        // Änderungen direkt im Store speichern.
        showYearSwitch.setOnCheckedChangeListener { _, isChecked ->
            FahrtenSettingsStore.setShowYear(this, isChecked)
        }
        showEndDateSwitch.setOnCheckedChangeListener { _, isChecked ->
            FahrtenSettingsStore.setShowEndDate(this, isChecked)
        }
        showDestinationSwitch.setOnCheckedChangeListener { _, isChecked ->
            FahrtenSettingsStore.setShowDestination(this, isChecked)
        }

        // Startet den Datei-Picker für eine CSV-Datei.
        importRatesButton.setOnClickListener {
            // The picker accepts a document matching any of these MIME types, so CSV files
            // reported under a generic text type can also be selected.
            importRatesLauncher.launch(
                arrayOf(
                    "text/*",
                    "application/csv",
                    "text/comma-separated-values"
                )
            )
        }
        // Öffnet den Editor für die Sätze.
        editRatesButton.setOnClickListener {
            startActivity(Intent(this, FahrtenRatesEditActivity::class.java))
        }

        refreshRatesStatus()
    }

    /**
     * onResume also runs after onCreate, and reloading here picks up changes made in
     * FahrtenRatesEditActivity once the user comes back.
     */
    override fun onResume() {
        super.onResume()
        refreshRatesStatus()
    }

    // Zeigt eine Zusammenfassung der geladenen Sätze und ihrer Quelldatei.
    private fun refreshRatesStatus() {
        // loadRates returns the rates and their file as a pair, and both feed the summary.
        val (rates, file) = FahrtenRatesRepository.loadRates(this)
        ratesStatusTextView.text = FahrtenRatesRepository.summaryText(this, rates, file)
    }
}

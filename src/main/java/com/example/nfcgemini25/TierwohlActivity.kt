/*
 * Shows one animal, found by its ear tag in a CSV file, and lets the user tick welfare issues and
 * write them back to that file. onCreate reads the tag and file path from the launching intent,
 * loads the rows through RinderCsvRepository and builds one checkbox for each entry in
 * RinderTierwohl.issues, pre-checked from the stored encoded value. Saving encodes the ticked
 * issues, writes them back and returns the tag and the new value as the activity result. csvFile
 * is replaced by the file the repository returns on both load and save, so each later write goes
 * to that file.
 */
package com.example.nfcgemini25

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import java.io.File

class TierwohlActivity : AppCompatActivity() {

    private lateinit var csvFile: File
    private lateinit var ohrmarke: String
    /**
     * Insertion order is kept, so the saved issues follow the order of RinderTierwohl.issues.
     */
    private val issueCheckBoxes = linkedMapOf<String, CheckBox>()
    /**
     * The loaded row, updated after each successful save so it matches the stored value.
     */
    private var displayRow: RinderRow? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        setContentView(R.layout.activity_tierwohl)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        ohrmarke = intent.getStringExtra(EXTRA_OHRMARKE).orEmpty()
        val csvPath = intent.getStringExtra(EXTRA_CSV_PATH).orEmpty()
        // Without both extras there is nothing to show, so the screen closes silently with no
        // dialog.
        if (ohrmarke.isBlank() || csvPath.isBlank()) {
            finish()
            return
        }

        csvFile = File(csvPath)
        if (!csvFile.exists()) {
            showError(getString(R.string.tierwohl_csv_missing)) { finish() }
            return
        }

        val row = try {
            val result = RinderCsvRepository.loadCattle(this, csvFile)
            // The repository returns a pair: the rows and the file that later reads and writes
            // must use.
            csvFile = result.second
            result.first.firstOrNull { it.ohrmarke == ohrmarke }.also {
                displayRow = it
            }
        } catch (e: Exception) {
            showError(getString(R.string.rinder_load_failed, e.localizedMessage ?: e.message)) { finish() }
            return
        }

        // No row with this ear tag: an error is shown and the screen closes when it is dismissed.
        if (row == null) {
            showError(getString(R.string.tierwohl_animal_missing)) { finish() }
            return
        }

        bindAnimalHeader(row)
        buildIssueCheckBoxes(row.tierwohl)
        findViewById<Button>(R.id.tierwohlSaveButton).setOnClickListener { saveTierwohl() }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun bindAnimalHeader(row: RinderRow) {
        // Falls back to the ear tag when the animal has no name.
        findViewById<TextView>(R.id.tierwohlAnimalTitleTextView).text =
            row.name.ifEmpty { row.ohrmarke }
        findViewById<TextView>(R.id.tierwohlAnimalNumberTextView).text =
            getString(
                R.string.tierwohl_animal_number,
                row.kurzno,
                row.ohrmarke
            )
    }

    private fun buildIssueCheckBoxes(storedTierwohl: String) {
        val selected = RinderTierwohl.decode(storedTierwohl)
        val container = findViewById<LinearLayout>(R.id.tierwohlCheckboxContainer)
        // Clearing first keeps a second call from adding duplicate boxes or stale map entries.
        container.removeAllViews()
        issueCheckBoxes.clear()

        RinderTierwohl.issues.forEach { issue ->
            val checkBox = CheckBox(this).apply {
                text = issue
                isChecked = selected.contains(issue)
                textSize = 16f
            }
            container.addView(checkBox)
            issueCheckBoxes[issue] = checkBox
        }
    }

    private fun saveTierwohl() {
        // Only ticked issues are kept; with none ticked, an empty set is encoded.
        val selectedIssues = issueCheckBoxes
            .filterValues { it.isChecked }
            .keys
        val storedTierwohl = RinderTierwohl.encode(selectedIssues)

        try {
            csvFile = RinderCsvRepository.updateTierwohl(this, csvFile, ohrmarke, storedTierwohl)
            displayRow?.tierwohl = storedTierwohl

            val result = Intent().apply {
                putExtra(EXTRA_OHRMARKE, ohrmarke)
                putExtra(EXTRA_TIERWOHL_SAVED, storedTierwohl)
            }
            // The screen stays open after saving, so a later save replaces this result.
            setResult(RESULT_OK, result)
            Toast.makeText(this, R.string.rinder_saved, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // On failure the screen stays open and the result from any earlier save is unchanged.
            showError(getString(R.string.rinder_save_failed, e.localizedMessage ?: e.message))
        }
    }

    /** onClose runs when the dialog goes away; the screen stays until then. */
    private fun showError(message: String, onClose: () -> Unit = {}) {
        // The OK button has no listener of its own; any way of dismissing the dialog runs onClose.
        AlertDialog.Builder(this)
            .setTitle(R.string.rinder_error_title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { onClose() }
            .show()
    }

    companion object {
        /**
         * The caller uses these keys both to start this screen and to read its result.
         */
        const val EXTRA_OHRMARKE = "extra_ohrmarke"
        const val EXTRA_CSV_PATH = "extra_csv_path"
        const val EXTRA_TIERWOHL_SAVED = "extra_tierwohl_saved"
    }
}

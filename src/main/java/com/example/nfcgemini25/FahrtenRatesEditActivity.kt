/*
 * Shows each rate row from FahrtenRatesRepository as an editable price field, grouped under
 * category headers, and writes the edited prices back. onCreate picks the target file first, then
 * builds the rows and fills the container. populateRates keeps `fields` in the same order as the
 * views it adds, and saveRates walks that list to copy each parsed value onto its own row. If any
 * input fails to parse, a dialog names it and nothing is saved.
 */
package com.example.nfcgemini25

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import java.util.Locale

class FahrtenRatesEditActivity : AppCompatActivity() {

    /**
     * Pairs a row with the input holding its edited price, so saveRates can copy the parsed value
     * onto exactly that row.
     */
    private data class RateField(
        val row: FahrtenRateRow,
        val edit: TextInputEditText
    )

    private lateinit var container: LinearLayout
    private lateinit var saveButton: Button
    private val fields = mutableListOf<RateField>()
    /**
     * Target file for saving; it is replaced by whatever the repository's saveRates returns, so a
     * later save reuses it.
     */
    private var csvFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fahrten_rates_edit)
        title = getString(R.string.fahrten_rates_edit_title)

        container = findViewById(R.id.fahrtenRatesEditContainer)
        saveButton = findViewById(R.id.fahrtenRatesEditSaveButton)

        val loaded = FahrtenRatesRepository.loadRates(this)
        // The second element of the pair from loadRates is the file it read; when that is null,
        // ensureRatesFile supplies one.
        csvFile = loaded.second ?: FahrtenRatesRepository.ensureRatesFile(this)

        val rows = FahrtenRatesRepository.buildEditableRates(this)
        populateRates(rows)

        saveButton.setOnClickListener { saveRates() }
    }

    private fun populateRates(rows: List<FahrtenRateRow>) {
        container.removeAllViews()
        fields.clear()
        val inflater = LayoutInflater.from(this)
        // Headers only compare neighbouring rows: if rows of one type are not adjacent, that type
        // gets a second header.
        var currentType: FahrtenRateTyp? = null
        for (row in rows) {
            // A header is inserted whenever the rate type changes
            if (row.typ != currentType) {
                currentType = row.typ
                container.addView(createSectionHeader(row.typ))
            }
            val view = inflater.inflate(R.layout.item_fahrten_rate_edit, container, false)
            view.findViewById<TextView>(R.id.fahrtenRateEditNameTextView).text = row.geraet
            val editText = view.findViewById<TextInputEditText>(R.id.fahrtenRateEditValueEditText)
            editText.setText(formatRateInput(row.stundenpreis))
            // Every field has the same view ID, so the framework must not restore their text by ID.
            editText.isSaveEnabled = false
            fields.add(RateField(row, editText))
            container.addView(view)
        }
    }

    private fun createSectionHeader(typ: FahrtenRateTyp): TextView {
        val title = when (typ) {
            FahrtenRateTyp.ZUGGERAET -> getString(R.string.fahrten_rates_section_zuggeraet)
            FahrtenRateTyp.ZUSATZGERAET -> getString(R.string.fahrten_rates_section_zusatzgeraet)
            FahrtenRateTyp.MANNSTUNDE -> getString(R.string.fahrten_rates_section_mannstunde)
        }
        return TextView(this).apply {
            text = title
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            // Only the first header has no top padding; later headers get 24 pixels of space from
            // the section above.
            val topPadding = if (container.childCount > 0) 24 else 0
            setPadding(0, topPadding, 0, 8)
        }
    }

    private fun formatRateInput(value: Double): String {
        // The German locale writes a decimal comma, so 12.5 is shown as "12,50".
        return String.format(Locale.GERMAN, "%.2f", value)
    }

    private fun saveRates() {
        val updatedRows = mutableListOf<FahrtenRateRow>()
        for (field in fields) {
            // A null or blank text becomes an empty string, which parseStundenpreisInput then
            // judges.
            val input = field.edit.text?.toString()?.trim().orEmpty()
            val value = FahrtenRatesRepository.parseStundenpreisInput(input)
            // The first unparsable field shows a dialog with its device name and returns, so later
            // fields are not checked and no file is written.
            if (value == null) {
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.fahrten_error_title)
                    .setMessage(getString(R.string.fahrten_rates_invalid, field.row.geraet))
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                return
            }
            updatedRows += field.row.copy(stundenpreis = value)
        }

        try {
            // Passes the current target file and keeps the file that comes back for the next save.
            csvFile = FahrtenRatesRepository.saveRates(this, updatedRows, csvFile)
            Toast.makeText(this, R.string.fahrten_rates_saved, Toast.LENGTH_SHORT).show()
            // The screen closes only after a successful save; on an exception it stays open with
            // the entered values and shows the error message.
            finish()
        } catch (e: Exception) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.fahrten_error_title)
                .setMessage(e.localizedMessage ?: e.message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}

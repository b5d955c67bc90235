/*
 * Shows a table of per-product balances from MengenflussRepository and lets the user edit one
 * product's base sack count and kilograms per sack. onCreate binds the views, builds the header
 * row once and loads the data. onResume loads it again, so returning to the screen refreshes the
 * table. Each load replaces rows, sets the subtitle from the row count and the repository's CSV
 * file name, and rebuilds every table row. Tapping a row opens an edit dialog that checks the
 * input, passes it to updateAccount and then loads the data again.
 */
package com.example.nfcgemini25

import android.content.DialogInterface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale

/**
 * Übersicht aller Produkt-Salden.
 */
class MengenflussActivity : AppCompatActivity() {

    /**
     * Each column has a heading and a width in dp. The order must match the values list in
     * renderTable, which looks up each width by index.
     */
    private val columns = listOf(
        Column("Produkt", 110),
        Column("Säcke", 56),
        Column("kg/Sack", 64),
        Column("Gesamt kg", 80),
        Column("Abgebucht", 72),
    )

    private lateinit var subtitleTextView: TextView
    private lateinit var headerRow: LinearLayout
    private lateinit var rowsContainer: LinearLayout
    private var rows: List<MengenflussDisplayRow> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mengenfluss)
        title = getString(R.string.menu_mengenfluss)

        subtitleTextView = findViewById(R.id.mengenflussSubtitleTextView)
        headerRow = findViewById(R.id.mengenflussHeaderRow)
        rowsContainer = findViewById(R.id.mengenflussRowsContainer)

        setupHeader()
        reloadData()
    }

    override fun onResume() {
        super.onResume()
        reloadData()
    }

    /**
     * Must run only after onCreate has bound the views, because it writes to the lateinit subtitle
     * view and the rows container.
     */
    private fun reloadData() {
        rows = MengenflussRepository.buildDisplayRows(this)
        subtitleTextView.text = getString(
            R.string.mengenfluss_subtitle,
            rows.size,
            MengenflussRepository.MAIN_CSV_FILE,
        )
        renderTable()
    }

    private fun setupHeader() {
        // Clearing first keeps the header from doubling if this runs again.
        headerRow.removeAllViews()
        columns.forEach { column ->
            headerRow.addView(createCell(column.heading, column.widthDp, bold = true, isHeader = true))
        }
    }

    private fun renderTable() {
        // Old rows are removed, so each reload draws the table from scratch.
        rowsContainer.removeAllViews()
        rows.forEach { row ->
            val rowLayout = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // Converts 40 dp to pixels for the current screen density.
                minimumHeight = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    40f,
                    resources.displayMetrics,
                ).toInt()
                // The listener captures this row object, so the dialog shows the values from the
                // latest render.
                setOnClickListener { showEditDialog(row) }
            }
            val values = listOf(
                row.produkt,
                row.aktuellSaecke.toString(),
                MengenflussRepository.formatKg(row.kgProSack),
                formatGesamt(row.gesamtKg),
                row.abgebuchtSaecke.toString(),
            )
            // Only the product name column (index 0) gets the link colour.
            values.forEachIndexed { index, value ->
                rowLayout.addView(
                    createCell(
                        text = value,
                        widthDp = columns[index].widthDp,
                        linkStyle = index == 0,
                    ),
                )
            }
            rowsContainer.addView(rowLayout)
        }
    }

    private fun showEditDialog(row: MengenflussDisplayRow) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_mengenfluss_edit, null)
        val titleTextView = dialogView.findViewById<TextView>(R.id.mengenflussEditTitleTextView)
        val infoTextView = dialogView.findViewById<TextView>(R.id.mengenflussEditInfoTextView)
        val saeckeEditText = dialogView.findViewById<EditText>(R.id.mengenflussEditSaeckeEditText)
        val kgEditText = dialogView.findViewById<EditText>(R.id.mengenflussEditKgEditText)

        titleTextView.text = row.produkt
        infoTextView.text = getString(
            R.string.mengenfluss_edit_info,
            row.abgebuchtSaecke,
            row.aktuellSaecke,
        )
        // The field starts with the base count, not the current count shown in the table.
        saeckeEditText.setText(row.basisSaecke.toString())
        kgEditText.setText(MengenflussRepository.formatKg(row.kgProSack))

        // A null positive listener still adds the button; its real handler is attached once the
        // dialog is shown.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.mengenfluss_edit_title)
            .setView(dialogView)
            .setPositiveButton(R.string.rinder_save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        // Eigener Klick-Handler, damit der Dialog bei ungültiger Eingabe offen bleibt
        dialog.setOnShowListener {
            // getButton returns the button only after show has created it, which is why this runs
            // inside the show listener.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val saecke = saeckeEditText.text?.toString()?.trim()?.toIntOrNull()
                // A decimal comma is accepted: "25,5" becomes "25.5" and parses to 25.5.
                val kgProSackEingabe = kgEditText.text?.toString()
                    ?.trim()
                    ?.replace(',', '.')
                    ?.toDoubleOrNull()

                // Zero sacks is allowed. Blank, non-numeric or negative input shows a toast and
                // leaves the dialog open.
                if (saecke == null || saecke < 0) {
                    Toast.makeText(this, R.string.mengenfluss_invalid_saecke, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Kilograms per sack must be strictly positive, so 0 or "0,0" is rejected.
                if (kgProSackEingabe == null || kgProSackEingabe <= 0.0) {
                    Toast.makeText(this, R.string.mengenfluss_invalid_kg, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                MengenflussRepository.updateAccount(this, row.produkt, saecke, kgProSackEingabe)
                Toast.makeText(this, R.string.mengenfluss_saved, Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                // Reloading redraws the table with the values after the update.
                reloadData()
            }
        }
        dialog.show()
    }

    /**
     * Formats with one German decimal and drops a zero decimal. For example, 12.0 gives "12,0",
     * then "12," and finally "12", while 12.5 stays "12,5".
     */
    private fun formatGesamt(value: Double): String {
        val formatted = String.format(Locale.GERMANY, "%.1f", value)
        return formatted.trimEnd('0').trimEnd(',').ifBlank { "0" }
    }

    private fun createCell(
        text: String,
        widthDp: Int,
        bold: Boolean = false,
        isHeader: Boolean = false,
        linkStyle: Boolean = false,
    ): TextView {
        val cellWidthPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            widthDp.toFloat(),
            resources.displayMetrics,
        ).toInt()

        return TextView(this).apply {
            this.text = text
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            // Padding is in raw pixels, unlike the dp-based width. Header cells get 4 px top and
            // bottom, data cells 8 px.
            setPadding(8, if (isHeader) 4 else 8, 8, if (isHeader) 4 else 8)
            layoutParams = LinearLayout.LayoutParams(
                cellWidthPx,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            textSize = 12f
            maxLines = 1
            isSingleLine = true
            // Header cells are bold and use the header text colour.
            if (bold || isHeader) {
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(
                    ContextCompat.getColor(
                        this@MengenflussActivity,
                        R.color.weide_table_header_text,
                    ),
                )
            }
            // This runs after the header colour is set, so a link-styled cell always ends up blue.
            if (linkStyle) {
                setTextColor(
                    ContextCompat.getColor(
                        this@MengenflussActivity,
                        android.R.color.holo_blue_dark,
                    ),
                )
            }
        }
    }

    private data class Column(
        val heading: String,
        val widthDp: Int,
    )
}

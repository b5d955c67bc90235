/*
 * Shows the herd as a hand-built table of views that can be searched, filtered by age, sex, a flag
 * column and location, and sorted by tapping column headings. Every row lives in allRows, loaded
 * from csvFile and written back to it through RinderCsvRepository. Every change to filters, sort
 * order or data ends in applyFilter, which rebuilds the header, the body and the status line from
 * scratch. Tapping a name opens an edit dialog whose save or delete changes allRows in place,
 * writes the whole list, and restores the earlier state if the write throws. Other paths merge an
 * imported CSV, hand one animal to TierwohlActivity, and send the CSV or a generated report
 * through an email chooser.
 */
package com.example.nfcgemini25

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import java.io.File
import java.time.LocalDate
import java.util.Locale

/**
 * Owns all table state; only the initial load in onCreate can leave csvFile unset, and later code
 * checks for that before reading its name or existence.
 */
class RinderActivity : AppCompatActivity() {

    /**
     * The preference keys keep the location filter choice across restarts; the other filters start
     * from their first entry every time.
     */
    companion object {
        private const val PREFS_NAME = "rinder_prefs"
        private const val PREF_ORT_FILTER = "ort_filter"
        /**
         * The leading empty string lets the user clear the value; rowBackgroundColor only colours
         * rows for "T" and "B".
         */
        private val LAKTIEREND_OPTIONS =
            arrayOf("", "M", "T", "MK", "B")

    }

    private lateinit var subtitleTextView: TextView
    private lateinit var statusTextView: TextView
    private lateinit var searchEditText: EditText
    private lateinit var ageFilterSpinner: Spinner
    private lateinit var sexFilterSpinner: Spinner
    private lateinit var mFilterSpinner: Spinner
    private lateinit var ortFilterSpinner: Spinner
    private lateinit var resetFiltersButton: Button
    private lateinit var headerRow: LinearLayout
    private lateinit var tableRowsContainer: LinearLayout
    private lateinit var importButton: Button
    private lateinit var emailCsvButton: Button
    private lateinit var twRepButton: Button
    /**
     * Replaced by every load and by an import, so saves always go to the file the latest load or
     * merge returned.
     */
    private lateinit var csvFile: File

    /**
     * Single source of truth: filteredRows only derives a view of it, and the dialogs edit its
     * RinderRow objects in place. Reloads replace the whole list, so a reference to an older row
     * is no longer part of it afterwards.
     */
    private var allRows: MutableList<RinderRow> = mutableListOf()
    /**
     * Starts on the birth column with sortReverse set, which negates the ascending date comparison
     * and so lists the youngest animals first.
     */
    private var sortColumn = "geburt"
    private var sortReverse = true
    /**
     * Ear tag of the row to highlight; it is set when a name is tapped or saved and cleared when
     * that animal is deleted.
     */
    private var selectedOhrmarke: String? = null

    /**
     * Only a RESULT_OK return changes anything; cancelling TierwohlActivity leaves rows and status
     * as they were.
     */
    private val tierwohlLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val ohrmarke = result.data?.getStringExtra(TierwohlActivity.EXTRA_OHRMARKE)
        val tierwohl = result.data?.getStringExtra(TierwohlActivity.EXTRA_TIERWOHL_SAVED)
        // Both extras must be present and the ear tag non-blank for the in-memory update; the
        // reload below runs either way once the result is OK.
        if (!ohrmarke.isNullOrBlank() && tierwohl != null) {
            rowByOhrmarke(ohrmarke)?.tierwohl = tierwohl
        }
        // reloadData replaces allRows with a fresh read of csvFile, so the table shows what is on
        // disk after TierwohlActivity returns.
        reloadData(getString(R.string.rinder_saved))
    }

    /**
     * OpenDocument hands back null when the picker is cancelled, so that case returns without
     * touching state.
     */
    private val importCsvLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        try {
            // If the resolver yields no stream, use is skipped and nothing changes, with no
            // message shown.
            contentResolver.openInputStream(uri)?.use { input ->
                val (target, addedCount) = RinderCsvRepository.mergeImportCsv(
                    this, csvFile, input
                )
                // The merge may write to a different file; adopting it here makes later saves and
                // emails use the merged file.
                csvFile = target
                allRows = RinderCsvRepository.loadCattle(this, csvFile).first.toMutableList()
                applyFilter(getString(R.string.rinder_import_added, addedCount))
            }
        } catch (exc: Exception) {
            // Any failure from opening, merging or reloading ends up in one error dialog.
            showError(getString(R.string.rinder_import_failed, exc.localizedMessage ?: exc.message))
        }
    }

    /**
     * Order matters: views must be bound before adapters are set, and spinners get their adapters
     * and the restored location before setupFilters attaches the listeners that filter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rinder)

        bindViews()
        setupSpinners()
        setupFilters()

        importButton.setOnClickListener {
            // Several MIME types are offered because CSV files are reported under different types
            // by different providers.
            importCsvLauncher.launch(
                arrayOf(
                    "text/*",
                    "application/csv",
                    "text/comma-separated-values"
                )
            )
        }
        emailCsvButton.setOnClickListener { sendCattleCsvByEmail() }
        twRepButton.setOnClickListener { createTierwohlReportAndPromptEmail() }
        resetFiltersButton.setOnClickListener { resetAllFilters() }

        // Called without a file, the repository chooses the file itself and returns it as the
        // pair's second value. If this throws, allRows stays empty, csvFile stays unset and the
        // table is not built.
        try {
            val loadResult = RinderCsvRepository.loadCattle(this)
            allRows = loadResult.first.toMutableList()
            csvFile = loadResult.second
            applyFilter()
        } catch (exc: Exception) {
            showError(getString(R.string.rinder_load_failed, exc.localizedMessage ?: exc.message))
        }
    }

    private fun bindViews() {
        subtitleTextView = findViewById(R.id.rinderSubtitleTextView)
        statusTextView = findViewById(R.id.rinderStatusTextView)
        searchEditText = findViewById(R.id.rinderSearchEditText)
        ageFilterSpinner = findViewById(R.id.rinderAgeFilterSpinner)
        sexFilterSpinner = findViewById(R.id.rinderSexFilterSpinner)
        mFilterSpinner = findViewById(R.id.rinderMFilterSpinner)
        ortFilterSpinner = findViewById(R.id.rinderOrtFilterSpinner)
        resetFiltersButton = findViewById(R.id.rinderResetFiltersButton)
        headerRow = findViewById(R.id.rinderHeaderRow)
        tableRowsContainer = findViewById(R.id.rinderTableRowsContainer)
        importButton = findViewById(R.id.rinderImportButton)
        emailCsvButton = findViewById(R.id.rinderEmailCsvButton)
        twRepButton = findViewById(R.id.rinderTwRepButton)
    }

    /**
     * filteredRows compares the selected text with the literals "Alle" and "K", so the entries in
     * these string arrays must match those strings exactly for the "show all" and flag cases to
     * work.
     */
    private fun setupSpinners() {
        ageFilterSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            resources.getStringArray(R.array.rinder_age_filters)
        )
        sexFilterSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            resources.getStringArray(R.array.rinder_sex_filters)
        )
        mFilterSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            resources.getStringArray(R.array.rinder_m_filters)
        )
        ortFilterSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            resources.getStringArray(R.array.rinder_ort_filters)
        )
        restoreOrtFilterSelection()
    }

    /**
     * One listener serves all four spinners; only the location spinner, recognised by its view id,
     * also persists its choice. Every selection and every keystroke in the search box triggers a
     * full rebuild of the table.
     */
    private fun setupFilters() {
        val changeListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (parent?.id == R.id.rinderOrtFilterSpinner) {
                    persistOrtFilterSelection(parent.getItemAtPosition(position)?.toString().orEmpty())
                }
                applyFilter()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        ageFilterSpinner.onItemSelectedListener = changeListener
        sexFilterSpinner.onItemSelectedListener = changeListener
        mFilterSpinner.onItemSelectedListener = changeListener
        ortFilterSpinner.onItemSelectedListener = changeListener

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // resetAllFilters clearing the text also comes through here, so a reset rebuilds
                // the table more than once.
                applyFilter()
            }
        })
    }

    /**
     * Passes the current file, but still adopts whatever file the repository returns, in case the
     * load settles on another one.
     */
    private fun reloadData(savedNote: String? = null) {
        val loadResult = RinderCsvRepository.loadCattle(this, csvFile)
        allRows = loadResult.first.toMutableList()
        csvFile = loadResult.second
        applyFilter(savedNote)
    }

    /**
     * A row is shown only when all five conditions hold; the sort is applied to the filtered list,
     * not to allRows.
     */
    private fun filteredRows(): List<RinderRow> {
        // The query is trimmed and lowercased with Locale.ROOT, but searchableText() is compared
        // as it comes, so matching ignores case only as far as that text is lowercase.
        val query = searchEditText.text.toString().trim().lowercase(Locale.ROOT)
        val mFilter = mFilterSpinner.selectedItem.toString()
        val ageMode = ageFilterSpinner.selectedItem.toString()
        val sexMode = sexFilterSpinner.selectedItem.toString()
        val ortMode = ortFilterSpinner.selectedItem.toString()

        return allRows
            .filter { row ->
                val matchesSearch = query.isEmpty() || row.searchableText().contains(query)
                // Only the "K" choice narrows the list, keeping rows whose m is exactly "K"; every
                // other choice lets all rows through.
                val matchesM = mFilter != "K" || row.m == "K"
                val matchesAge = ageMode == "Alle" || RinderDateUtils.passesAgeFilter(row.geburt, ageMode)
                // Sex must match exactly, case included, while location below ignores case.
                val matchesSex = sexMode == "Alle" || row.geschlecht == sexMode
                val matchesOrt = ortMode == "Alle" || row.ort.equals(ortMode, ignoreCase = true)
                matchesSearch && matchesM && matchesAge && matchesSex && matchesOrt
            }
            .sortedWith { left, right ->
                val result = compareRows(left, right)
                // Reversal negates each comparison instead of reversing the list, so rows that
                // compare equal keep their relative order in both directions.
                if (sortReverse) -result else result
            }
    }

    /**
     * Three modes: computed age, date columns and plain text. For "alter", age is recomputed in
     * months from geburt rather than read from the stored text, and an unparsable birth date
     * counts as -1, so it sorts before a calf of 0 months.
     */
    private fun compareRows(a: RinderRow, b: RinderRow): Int {
        if (sortColumn == "alter") {
            return (RinderDateUtils.ageInMonths(RinderDateUtils.parseDate(a.geburt)) ?: -1)
                .compareTo(
                    RinderDateUtils.ageInMonths(RinderDateUtils.parseDate(b.geburt)) ?: -1
                )
        }
        if (sortColumn in RinderColumns.dateSortColumns) {
            // Empty or unparsable dates become LocalDate.MIN, so they come first ascending and
            // last when reversed.
            val dateA = RinderDateUtils.parseDate(a.valueForColumn(sortColumn)) ?: LocalDate.MIN
            val dateB = RinderDateUtils.parseDate(b.valueForColumn(sortColumn)) ?: LocalDate.MIN
            return dateA.compareTo(dateB)
        }
        // A lowercase text comparison, so numbers stored as text sort by character: "10" comes
        // before "9".
        return a.valueForColumn(sortColumn).lowercase(Locale.ROOT)
            .compareTo(b.valueForColumn(sortColumn).lowercase(Locale.ROOT))
    }

    /**
     * The header is rebuilt too, so the sort arrow follows sortColumn and sortReverse. A call
     * without a note drops any earlier note from the status line.
     */
    private fun applyFilter(savedNote: String? = null) {
        rebuildHeader()
        val rows = filteredRows()
        rebuildTable(rows)
        updateCounts(rows.size, savedNote)
    }

    private fun rebuildHeader() {
        headerRow.removeAllViews()
        for (column in RinderColumns.tableColumns) {
            headerRow.addView(buildHeaderLabel(column))
        }
    }

    private fun buildHeaderLabel(column: RinderColumnDef): TextView {
        // ▼ marks a reversed (descending) sort and ▲ an ascending one; other columns get no
        // marker.
        val arrow = if (column.id == sortColumn) {
            if (sortReverse) " ▼" else " ▲"
        } else {
            ""
        }
        val textView = createCellTextView(
            columnId = column.id,
            text = column.heading + arrow,
            widthDp = column.widthDp,
            boldText = true,
            onHeader = true
        )
        textView.setOnClickListener { sortBy(column.id) }
        return textView
    }

    /**
     * The first match wins, so a selected row is always blue even when it is lactating; laktierend
     * values other than "T" and "B" leave the row transparent.
     */
    private fun rowBackgroundColor(row: RinderRow): Int {
        return when {
            row.ohrmarke == selectedOhrmarke ->
                ContextCompat.getColor(this, android.R.color.holo_blue_light)
            row.laktierend == "T" ->
                ContextCompat.getColor(this, R.color.rinder_row_laktierend_t)
            row.laktierend == "B" ->
                ContextCompat.getColor(this, R.color.rinder_row_laktierend_b)
            else -> ContextCompat.getColor(this, android.R.color.transparent)
        }
    }

    /**
     * Builds one horizontal layout per row and one fixed-width cell per column, so the cells line
     * up with the header widths from the same column definitions.
     */
    private fun rebuildTable(rows: List<RinderRow>) {
        tableRowsContainer.removeAllViews()
        val columns = RinderColumns.tableColumns
        for (row in rows) {
            val rowLayout = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                setBackgroundColor(rowBackgroundColor(row))
            }
            for (column in columns) {
                val text = row.valueForColumn(column.id)
                val cell = createCellTextView(
                    columnId = column.id,
                    text = text,
                    widthDp = column.widthDp,
                    boldText = false,
                    onHeader = false
                )
                // Only name cells react to taps. The click marks the row as selected, rebuilds the
                // table so the highlight shows, then opens the dialog for the row object captured
                // when the table was built.
                if (column.id == "name") {
                    cell.isClickable = true
                    cell.isFocusable = true
                    cell.setOnClickListener {
                        selectedOhrmarke = row.ohrmarke
                        applyFilter()
                        showDetailDialog(row)
                    }
                }
                rowLayout.addView(cell)
            }
            tableRowsContainer.addView(rowLayout)
        }
    }

    /**
     * Header and body cells share this builder so widths match column by column.
     */
    private fun createCellTextView(
        columnId: String,
        text: String,
        widthDp: Int,
        boldText: Boolean,
        onHeader: Boolean
    ): TextView {
        // Converts the column width from dp to pixels for this screen: 80 dp at a density of 2.0
        // gives 160 px, with any fraction dropped by toInt.
        val widthPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            widthDp.toFloat(),
            resources.displayMetrics
        ).toInt()

        return TextView(this).apply {
            this.text = text
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            // Padding is given in raw pixels, unlike the width above.
            setPadding(8, 8, 8, 8)
            textSize = if (onHeader) 11f else 10f
            if (boldText) setTypeface(typeface, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(widthPx, LinearLayout.LayoutParams.WRAP_CONTENT)
            if (onHeader) {
                setTextColor(ContextCompat.getColor(this@RinderActivity, R.color.weide_table_header_text))
            }
            // The short number stays on one line with no ellipsis, so a value wider than its cell
            // is cut off at the edge.
            if (columnId == "kurzno") {
                maxLines = 1
                isSingleLine = true
                ellipsize = null
                setHorizontallyScrolling(false)
            }
            if (columnId == "name" && !onHeader) {
                setTextColor(ContextCompat.getColor(this@RinderActivity, android.R.color.holo_blue_dark))
            }
        }
    }

    /**
     * Tapping the active column flips its direction. A new column starts descending if it is a
     * date column and ascending otherwise; for example, tapping geburt while it is already sorted
     * descending switches it to oldest first.
     */
    private fun sortBy(columnId: String) {
        if (sortColumn == columnId) {
            sortReverse = !sortReverse
        } else {
            sortColumn = columnId
            sortReverse = columnId in RinderColumns.dateSortColumns
        }
        applyFilter()
    }

    /**
     * Pre-fills the edit dialog from the row and wires live previews, so the row itself is changed
     * only when saveRowFromDialog succeeds.
     */
    private fun showDetailDialog(row: RinderRow) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_rinder_detail, null)
        val titleView = dialogView.findViewById<TextView>(R.id.rinderDetailTitleTextView)
        val infoView = dialogView.findViewById<TextView>(R.id.rinderDetailInfoTextView)
        val brunstField = dialogView.findViewById<EditText>(R.id.rinderDetailBrunstEditText)
        val sprungField = dialogView.findViewById<EditText>(R.id.rinderDetailSprungEditText)
        val letzteKalbungField = dialogView.findViewById<EditText>(R.id.rinderDetailLetzteKalbungEditText)
        val ebrunstView = dialogView.findViewById<TextView>(R.id.rinderDetailEbrunstTextView)
        val ekalbungView = dialogView.findViewById<TextView>(R.id.rinderDetailEkalbungTextView)
        val tField = dialogView.findViewById<MaterialAutoCompleteTextView>(R.id.rinderDetailTAutoComplete)
        val mField = dialogView.findViewById<MaterialAutoCompleteTextView>(R.id.rinderDetailMAutoComplete)
        val ortField = dialogView.findViewById<MaterialAutoCompleteTextView>(R.id.rinderDetailOrtAutoComplete)
        val laktierendField = dialogView.findViewById<MaterialAutoCompleteTextView>(R.id.rinderDetailLaktierendAutoComplete)
        val tierwohlButton = dialogView.findViewById<Button>(R.id.rinderDetailTierwohlButton)

        setupDetailDropdown(tField, arrayOf("", "+", "-"), row.t)
        setupDetailDropdown(mField, arrayOf("", "K"), row.m)
        // The location choices are the filter entries minus "Alle", the same list
        // saveRowFromDialog checks against.
        setupDetailDropdown(
            ortField,
            resources.getStringArray(R.array.rinder_ort_filters).filter { it != "Alle" }.toTypedArray(),
            row.ort
        )
        setupDetailDropdown(laktierendField, LAKTIEREND_OPTIONS, row.laktierend)

        titleView.text = row.name.ifEmpty { row.ohrmarke }
        infoView.text = buildDetailInfoText(row)

        // Stored dates are shown in display format; saving converts them back to storage format.
        brunstField.setText(RinderDateUtils.formatDateForDisplay(row.brunst))
        sprungField.setText(RinderDateUtils.formatDateForDisplay(row.sprung))
        letzteKalbungField.setText(RinderDateUtils.formatDateForDisplay(row.letzteKalbung))

        setupTodaySuggestion(brunstField)
        setupTodaySuggestion(sprungField)
        setupTodaySuggestion(letzteKalbungField)

        // Only brunst and sprung feed the previews; the last calving field has no watcher.
        val derivedWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateDerivedInDialog(brunstField, sprungField, ebrunstView, ekalbungView)
            }
        }
        brunstField.addTextChangedListener(derivedWatcher)
        sprungField.addTextChangedListener(derivedWatcher)
        // The first call fills the previews for dates the row already has, before any typing.
        updateDerivedInDialog(brunstField, sprungField, ebrunstView, ekalbungView)

        // The edit dialog stays open while TierwohlActivity runs; its result comes back through
        // tierwohlLauncher.
        tierwohlButton.setOnClickListener {
            val intent = Intent(this, TierwohlActivity::class.java).apply {
                putExtra(TierwohlActivity.EXTRA_OHRMARKE, row.ohrmarke)
                putExtra(TierwohlActivity.EXTRA_CSV_PATH, csvFile.absolutePath)
            }
            tierwohlLauncher.launch(intent)
        }

        val alertDialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.rinder_detail_title)
            .setView(dialogView)
            .setPositiveButton(R.string.rinder_save, null)
            .setNeutralButton(R.string.rinder_delete, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        // Buttons are wired after showing so the dialog stays open when validation fails.
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val saved = saveRowFromDialog(
                    row.ohrmarke,
                    brunstField,
                    sprungField,
                    letzteKalbungField,
                    tField,
                    mField,
                    ortField,
                    laktierendField
                )
                // On failure the error dialog appears above this one and the entered values stay
                // for correction.
                if (saved) alertDialog.dismiss()
            }
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                // Closes the edit dialog only after a delete that was both confirmed and saved.
                confirmDeleteRow(row) { alertDialog.dismiss() }
            }
        }
        alertDialog.show()
    }

    /**
     * Recomputed on every keystroke; text that is empty or cannot be parsed as a date clears its
     * preview instead of showing an error.
     */
    private fun updateDerivedInDialog(
        brunstField: EditText,
        sprungField: EditText,
        ebrunstView: TextView,
        ekalbungView: TextView
    ) {
        val brunstText = brunstField.text.toString().trim()
        val sprungText = sprungField.text.toString().trim()
        val ebrunst = if (brunstText.isNotEmpty() && RinderDateUtils.parseDate(brunstText) != null) {
            RinderDateUtils.computeEbrunst(brunstText)
        } else {
            ""
        }
        val ekalbung = if (sprungText.isNotEmpty() && RinderDateUtils.parseDate(sprungText) != null) {
            RinderDateUtils.computeEkalbung(sprungText)
        } else {
            ""
        }
        ebrunstView.text = if (ebrunst.isEmpty()) "" else getString(R.string.rinder_ebrunst_preview, ebrunst)
        ekalbungView.text = if (ekalbung.isEmpty()) "" else getString(R.string.rinder_ekalbung_preview, ekalbung)
    }

    /**
     * Ear tag, short number, birth date and age always appear; the other lines only when their
     * field is non-empty.
     */
    private fun buildDetailInfoText(row: RinderRow): String {
        val lines = mutableListOf<String>()
        lines.add(getString(R.string.rinder_detail_ohrmarke, row.ohrmarke))
        if (row.name.isNotEmpty()) lines.add(getString(R.string.rinder_detail_name, row.name))
        lines.add(getString(R.string.rinder_detail_kurzno, row.kurzno))
        lines.add(
            getString(
                R.string.rinder_detail_geburt,
                RinderDateUtils.formatDateForDisplay(row.geburt)
            )
        )
        lines.add(getString(R.string.rinder_detail_alter, row.alter))
        if (row.geschlecht.isNotEmpty()) lines.add(getString(R.string.rinder_detail_geschlecht, row.geschlecht))
        if (row.rasse.isNotEmpty()) lines.add(getString(R.string.rinder_detail_rasse, row.rasse))
        if (row.ort.isNotEmpty()) lines.add(getString(R.string.rinder_detail_ort, row.ort))
        if (row.laktierend.isNotEmpty()) lines.add(getString(R.string.rinder_detail_laktierend, row.laktierend))
        if (row.letzteKalbung.isNotEmpty()) {
            lines.add(
                getString(
                    R.string.rinder_detail_letzte_kalbung,
                    RinderDateUtils.formatDateForDisplay(row.letzteKalbung)
                )
            )
        }
        if (row.mutter.isNotEmpty()) lines.add(getString(R.string.rinder_detail_mutter, row.mutter))
        if (row.mname.isNotEmpty()) lines.add(getString(R.string.rinder_detail_mname, row.mname))
        if (row.zugang.isNotEmpty()) {
            lines.add(getString(R.string.rinder_detail_zugang, RinderDateUtils.formatDateForDisplay(row.zugang)))
        }
        if (row.tierwohl.isNotEmpty()) {
            // The tierwohl line is left out when decoding yields no entries, even if the raw value
            // is non-empty.
            val tierwohlText = RinderTierwohl.decode(row.tierwohl).joinToString(", ")
            if (tierwohlText.isNotEmpty()) {
                lines.add(getString(R.string.rinder_detail_tierwohl, tierwohlText))
            }
        }
        return TextUtils.join("\n", lines)
    }

    private fun setupDetailDropdown(
        field: MaterialAutoCompleteTextView,
        values: Array<String>,
        selected: String
    ) {
        field.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, values))
        // Passing false stops the adapter from filtering and opening the list while the value is
        // preset; a value not among the options still shows as text.
        field.setText(selected, false)
    }

    /**
     * Leaves any existing text alone. Setting today's date fires the field's watchers, so the
     * preview updates at once, and the cursor is moved to the end for editing.
     */
    private fun suggestTodayIfEmpty(field: EditText) {
        if (!field.text?.toString()?.trim().isNullOrEmpty()) return
        field.setText(RinderDateUtils.formatDateDisplay(LocalDate.now()))
        field.setSelection(field.text?.length ?: 0)
    }

    /**
     * Both hooks are needed: focus only fires when focus changes, so a click covers tapping an
     * already focused field after it was cleared.
     */
    private fun setupTodaySuggestion(field: EditText) {
        field.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) suggestTodayIfEmpty(field)
        }
        field.setOnClickListener { suggestTodayIfEmpty(field) }
    }

    /**
     * A saved value that is no longer in the array, or an empty one, falls back to the first
     * entry. Passing false sets the selection without animation.
     */
    private fun restoreOrtFilterSelection() {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(PREF_ORT_FILTER, "Alle").orEmpty()
        val values = resources.getStringArray(R.array.rinder_ort_filters)
        val index = values.indexOf(saved).takeIf { it >= 0 } ?: 0
        ortFilterSpinner.setSelection(index, false)
    }

    private fun persistOrtFilterSelection(value: String) {
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_ORT_FILTER, value.ifBlank { "Alle" })
            .apply()
    }

    /**
     * A spinner does not report a selection that is already current, so the final applyFilter
     * guarantees a rebuild even when nothing changed. The explicit "Alle" is written after the
     * location spinner's own listener has already stored its first entry.
     */
    private fun resetAllFilters() {
        searchEditText.setText("")
        ageFilterSpinner.setSelection(0)
        sexFilterSpinner.setSelection(0)
        mFilterSpinner.setSelection(0)
        ortFilterSpinner.setSelection(0)
        persistOrtFilterSelection("Alle")
        applyFilter()
    }

    /**
     * The callback is only passed on; deleteRow calls it just after a successful save.
     */
    private fun confirmDeleteRow(row: RinderRow, onDeleted: () -> Unit) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.rinder_delete_confirm_title)
            .setMessage(getString(R.string.rinder_delete_confirm_message, RinderDateUtils.ohrmarkeName(row)))
            .setPositiveButton(R.string.rinder_delete) { _, _ ->
                deleteRow(row.ohrmarke, onDeleted)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun deleteRow(ohrmarke: String, onDeleted: () -> Unit = {}) {
        // Removes every row with this ear tag, duplicates included; when none match, nothing is
        // saved and onDeleted is not called. A failed save puts the rows back.
        val before = allRows.toMutableList()
        val removed = allRows.removeAll { it.ohrmarke == ohrmarke }
        if (!removed) return
        try {
            RinderCsvRepository.saveCattle(csvFile, allRows)
            // Clearing the selection stops a later row with a reused ear tag from being
            // highlighted.
            if (selectedOhrmarke == ohrmarke) {
                selectedOhrmarke = null
            }
            applyFilter(getString(R.string.rinder_deleted))
            Toast.makeText(this, R.string.rinder_deleted, Toast.LENGTH_SHORT).show()
            onDeleted()
        } catch (exc: Exception) {
            // Since the exception comes before applyFilter, the table still shows the old rows and
            // matches the restored list.
            allRows = before
            showError(getString(R.string.rinder_save_failed, exc.localizedMessage ?: exc.message))
        }
    }

    /**
     * Validates every field before changing anything, stopping at the first problem and showing
     * one error. Returning false keeps the dialog open, and returning true lets it close.
     */
    private fun saveRowFromDialog(
        ohrmarke: String,
        brunstField: EditText,
        sprungField: EditText,
        letzteKalbungField: EditText,
        tField: MaterialAutoCompleteTextView,
        mField: MaterialAutoCompleteTextView,
        ortField: MaterialAutoCompleteTextView,
        laktierendField: MaterialAutoCompleteTextView
    ): Boolean {
        val brunst = brunstField.text.toString().trim()
        val sprung = sprungField.text.toString().trim()
        val letzteKalbung = letzteKalbungField.text.toString().trim()
        val t = tField.text.toString().trim()
        val m = mField.text.toString().trim()
        val ort = ortField.text.toString().trim()
        val laktierend = laktierendField.text.toString().trim()

        if (!RinderDateUtils.isValidOptionalDate(brunst)) {
            showError(getString(R.string.rinder_invalid_date, getString(R.string.rinder_brunst)))
            return false
        }
        if (!RinderDateUtils.isValidOptionalDate(sprung)) {
            showError(getString(R.string.rinder_invalid_date, getString(R.string.rinder_sprung)))
            return false
        }
        if (!RinderDateUtils.isValidOptionalDate(letzteKalbung)) {
            showError(
                getString(R.string.rinder_invalid_date, getString(R.string.rinder_letzte_kalbung))
            )
            return false
        }
        // The value must already be in normalized form: any input that normalizeT would change is
        // rejected instead of silently rewritten. The same rule applies to m below.
        if (RinderDateUtils.normalizeT(t) != t.trim()) {
            showError(getString(R.string.rinder_invalid_t))
            return false
        }
        if (RinderDateUtils.normalizeM(m) != m.trim()) {
            showError(getString(R.string.rinder_invalid_m))
            return false
        }
        // The location must exactly match one of the array entries, case included, or be empty;
        // "Alle" is excluded because it only means "no filter".
        val validOrt = resources.getStringArray(R.array.rinder_ort_filters)
            .filter { it != "Alle" }
        if (ort.isNotEmpty() && ort !in validOrt) {
            showError(getString(R.string.rinder_invalid_ort))
            return false
        }
        if (!RinderDateUtils.isValidLaktierend(laktierend)) {
            showError(getString(R.string.rinder_invalid_laktierend))
            return false
        }

        // If the animal has disappeared, for example after a reload, the method returns false
        // without any message and the dialog stays open.
        val row = rowByOhrmarke(ohrmarke) ?: return false
        // A failed save puts the unchanged row back.
        val before = row.copy()
        // Dates are stored in storage format, while the dialog shows and accepts display format.
        row.brunst = RinderDateUtils.normalizeDateForStorage(brunst)
        row.sprung = RinderDateUtils.normalizeDateForStorage(sprung)
        row.letzteKalbung = RinderDateUtils.normalizeDateForStorage(letzteKalbung)
        row.t = RinderDateUtils.normalizeT(t)
        row.m = RinderDateUtils.normalizeM(m)
        row.ort = ort
        row.laktierend = RinderDateUtils.normalizeLaktierend(laktierend)

        try {
            RinderCsvRepository.saveCattle(csvFile, allRows)
            // Highlights the saved row after the rebuild so the edited animal is easy to find.
            selectedOhrmarke = ohrmarke
            applyFilter(getString(R.string.rinder_saved))
            Toast.makeText(this, R.string.rinder_saved, Toast.LENGTH_SHORT).show()
            return true
        } catch (exc: Exception) {
            // The row is found by identity, not by ear tag, so with duplicate ear tags the exact
            // edited object is replaced by its unchanged copy.
            allRows[allRows.indexOfFirst { it === row }] = before
            showError(getString(R.string.rinder_save_failed, exc.localizedMessage ?: exc.message))
            return false
        }
    }

    /**
     * With duplicate ear tags, only the first row in list order is returned.
     */
    private fun rowByOhrmarke(ohrmarke: String): RinderRow? {
        return allRows.firstOrNull { it.ohrmarke == ohrmarke }
    }

    /**
     * Counts use allRows, so the livestock total covers the whole herd even when the filters hide
     * rows.
     */
    private fun updateCounts(shownCount: Int, savedNote: String?) {
        val total = allRows.size
        val gve = calculateTotalGve(allRows)
        // csvFile stays uninitialized when the initial load throws.
        val fileName = if (::csvFile.isInitialized) csvFile.name else ""
        subtitleTextView.text = getString(R.string.rinder_subtitle, fileName, shownCount, total)
        val statusBuilder = StringBuilder(
            getString(R.string.rinder_count_status, shownCount, total)
        )
        statusBuilder.append(" · ")
        // The German locale puts a comma in the decimal: a total of 12.6 shows as "12,6".
        statusBuilder.append(getString(R.string.rinder_gve_total, String.format(Locale.GERMANY, "%.1f", gve)))
        if (!savedNote.isNullOrBlank()) {
            statusBuilder.append(" · ").append(savedNote)
        }
        statusTextView.text = statusBuilder.toString()
    }

    // Livestock units by age band; adult males count more than adult females.
    private fun calculateTotalGve(rows: List<RinderRow>): Double {
        // Example: calves aged 3 and 12 months, a male aged 30 months and a female aged 40 months
        // give 0.4 + 0.6 + 1.2 + 1.0 = 3.2. At exactly 6 months an animal moves to 0.6, and at 24
        // months to the adult rates. The sex check ignores case.
        var sum = 0.0
        for (row in rows) {
            // A missing or unparsable birth date, or a negative age from a future date, adds
            // nothing instead of failing.
            val ageMonths = RinderDateUtils.ageInMonths(RinderDateUtils.parseDate(row.geburt))
                ?: continue
            if (ageMonths < 0) continue
            sum += when {
                ageMonths < 6 -> 0.4
                ageMonths < 24 -> 0.6
                row.geschlecht.equals("M", ignoreCase = true) -> 1.2
                else -> 1.0
            }
        }
        return sum
    }

    /**
     * An empty herd gets an error and no report. Any failure while generating ends in an error
     * dialog before the email prompt appears.
     */
    private fun createTierwohlReportAndPromptEmail() {
        if (allRows.isEmpty()) {
            showError(getString(R.string.tierwohl_report_empty))
            return
        }
        try {
            val reportFile = RinderTierwohlReport.generate(this, allRows)
            showTierwohlReportEmailDialog(reportFile)
        } catch (exc: Exception) {
            showError(getString(R.string.tierwohl_report_failed, exc.localizedMessage ?: exc.message))
        }
    }

    private fun showTierwohlReportEmailDialog(reportFile: File) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.tierwohl_report_dialog_title)
            .setMessage(getString(R.string.tierwohl_report_dialog_message, reportFile.name))
            .setPositiveButton(R.string.tierwohl_report_send_email) { _, _ ->
                sendTierwohlReportEmail(reportFile)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun sendCattleCsvByEmail() {
        // Checks both that a file was ever loaded and that it still exists on disk.
        if (!::csvFile.isInitialized || !csvFile.exists()) {
            showError(getString(R.string.rinder_email_csv_missing))
            return
        }
        try {
            // Writes the current rows first, so the attachment matches the table, including edits
            // whose earlier save failed.
            RinderCsvRepository.saveCattle(csvFile, allRows)
            sendEmailWithAttachment(
                attachmentFile = csvFile,
                subject = getString(R.string.rinder_email_csv_subject, csvFile.name),
                body = getString(R.string.rinder_email_csv_body),
                chooserTitle = getString(R.string.rinder_email_csv)
            )
        } catch (exc: Exception) {
            showError(getString(R.string.rinder_save_failed, exc.localizedMessage ?: exc.message))
        }
    }

    private fun sendTierwohlReportEmail(reportFile: File) {
        sendEmailWithAttachment(
            attachmentFile = reportFile,
            subject = getString(R.string.tierwohl_report_email_subject),
            body = getString(R.string.tierwohl_report_email_body),
            chooserTitle = getString(R.string.tierwohl_report_send_email)
        )
    }

    /**
     * Shared by the CSV and report paths; each problem ends in a message instead of an exception.
     */
    private fun sendEmailWithAttachment(
        attachmentFile: File,
        subject: String,
        body: String,
        chooserTitle: String
    ) {
        // FileProvider throws IllegalArgumentException for a file outside the paths configured for
        // that authority, so such a file cannot be attached.
        val uri = try {
            FileProvider.getUriForFile(
                this,
                "com.example.nfcgemini25.provider",
                attachmentFile
            )
        } catch (exc: IllegalArgumentException) {
            showError(getString(R.string.tierwohl_report_email_failed, exc.localizedMessage ?: exc.message))
            return
        }

        val emailIntent = Intent(Intent.ACTION_SEND).apply {
            // This MIME type asks for email apps, and the read grant lets the chosen app open the
            // content URI.
            type = "message/rfc822"
            putExtra(Intent.EXTRA_EMAIL, arrayOf("recipient@mail.example"))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val chooserIntent = Intent.createChooser(emailIntent, chooserTitle)
        val resolvedActivities = packageManager.queryIntentActivities(
            chooserIntent,
            PackageManager.MATCH_DEFAULT_ONLY
        )
        // Checking first shows a toast instead of letting startActivity throw
        // ActivityNotFoundException.
        if (resolvedActivities.isEmpty()) {
            Toast.makeText(this, R.string.tierwohl_report_no_email_app, Toast.LENGTH_LONG).show()
            return
        }
        startActivity(chooserIntent)
    }

    /**
     * Only shows a dialog with an OK button; callers do their own return or rollback.
     */
    private fun showError(message: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.rinder_error_title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}

/*
 * Shows one year's pasture stays as a table of text views built in code. Entries come from a CSV
 * through DataStorageHelper and are kept only if they contain the filter text. Each kept entry is
 * parsed into a date and a location, and entries in date order that share a location are merged
 * into ranges. reloadData runs from both onCreate and onResume; each run replaces mergedRanges and
 * then rebuilds the header and the rows. The merge logic lives in the companion object, so it
 * needs no activity.
 */
package com.example.nfcgemini25

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.time.LocalDate
import java.time.Year
import java.time.format.DateTimeFormatter
import java.util.Locale

class WeideActivity : AppCompatActivity() {

    private lateinit var subtitleTextView: TextView
    private lateinit var headerRow: LinearLayout
    private lateinit var rowsContainer: LinearLayout
    private lateinit var emptyTextView: TextView
    private lateinit var dataStorageHelper: DataStorageHelper
    /**
     * Replaced on each reloadData and read only by renderTable, so the table always shows the
     * latest load.
     */
    private var mergedRanges: List<WeideRange> = emptyList()
    /**
     * Fixed when the activity is constructed, so a screen left open past New Year keeps filtering
     * by the old year.
     */
    private val currentYear: Int = Year.now().value

    /**
     * Shows no year, because every range belongs to currentYear.
     */
    private val dateDisplayFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM", Locale.GERMAN)

    private data class WeideColumn(
        val heading: String,
        val widthDp: Int
    )

    /**
     * The order here must match the values list in renderTable, where indexes 1 and 2 are the von
     * and bis cells marked noWrap.
     */
    private val baseColumns = listOf(
        WeideColumn("Nr", 40),
        WeideColumn("von", 56),
        WeideColumn("bis", 56),
        WeideColumn("Tage", 48),
        WeideColumn("Ort", 120)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weide)

        subtitleTextView = findViewById(R.id.weideSubtitleTextView)
        headerRow = findViewById(R.id.weideHeaderRow)
        rowsContainer = findViewById(R.id.weideRowsContainer)
        emptyTextView = findViewById(R.id.weideEmptyTextView)

        title = getString(R.string.weide_title_year, currentYear)

        dataStorageHelper = DataStorageHelper(this, MAIN_CSV_FILE)
        reloadData()
    }

    override fun onResume() {
        super.onResume()
        reloadData()
    }

    private fun reloadData() {
        // Must run before entryList is read, or the filter sees stale or empty data.
        dataStorageHelper.loadArray()
        val entries = dataStorageHelper.entryList
        // The match can fall anywhere in the raw line, not only in the location field.
        val weideEntries = entries.filter { it.contains(FILTER_TEXT, ignoreCase = true) }

        mergedRanges = buildMergedRanges(weideEntries)

        subtitleTextView.text = getString(
            R.string.weide_subtitle,
            MAIN_CSV_FILE,
            mergedRanges.size
        )
        emptyTextView.text = getString(R.string.weide_empty, currentYear)

        // Both methods call removeAllViews first, so repeated reloads never stack duplicate
        // columns or rows.
        setupHeader()
        renderTable()
    }

    private data class IndexedWeideEntry(
        val index: Int,
        val date: LocalDate,
        val ort: String
    )

    data class WeideRange(
        val ort: String,
        val von: LocalDate,
        val bis: LocalDate,
        val weideTage: Int
    )

    private fun buildMergedRanges(entries: List<String>): List<WeideRange> = buildMergedRangesForYear(entries, currentYear)

    private fun formatDate(date: LocalDate): String {
        return date.format(dateDisplayFormat)
    }

    private fun setupHeader() {
        headerRow.removeAllViews()
        baseColumns.forEach { column ->
            headerRow.addView(createCellTextView(column.heading, column.widthDp, bold = true, isHeader = true, noWrap = false))
        }
    }

    private fun renderTable() {
        rowsContainer.removeAllViews()
        emptyTextView.visibility = if (mergedRanges.isEmpty()) View.VISIBLE else View.GONE

        mergedRanges.forEachIndexed { index, range ->
            val rowIndex = index + 1
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // Converts 36dp to pixels for the current display density.
                minimumHeight = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    36f,
                    resources.displayMetrics
                ).toInt()
            }
            val values = listOf(
                rowIndex.toString(),
                formatDate(range.von),
                formatDate(range.bis),
                range.weideTage.toString(),
                range.ort
            )
            baseColumns.forEachIndexed { colIndex, column ->
                val noWrapCell = colIndex == 1 || colIndex == 2
                // getOrElse yields an empty cell if there are ever more columns than values.
                row.addView(createCellTextView(values.getOrElse(colIndex) { "" }, column.widthDp, noWrap = noWrapCell))
            }
            rowsContainer.addView(row)
        }
    }

    private fun createCellTextView(text: String, widthDp: Int, bold: Boolean = false, isHeader: Boolean = false, noWrap: Boolean = false): TextView {
        val widthPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            widthDp.toFloat(),
            resources.displayMetrics
        ).toInt()
        // These padding values go to setPadding as raw pixels, not dp.
        val paddingHorizontal = if (isHeader) 6 else 8
        val paddingVertical = if (isHeader) 4 else 6
        return TextView(this).apply {
            this.text = text
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
            layoutParams = LinearLayout.LayoutParams(
                widthPx,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            if (bold) {
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(context, R.color.weide_table_header_text))
            }
            textSize = 12f
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            // Clears any ellipsis on date and header cells.
            if (noWrap || isHeader) {
                ellipsize = null
            }
        }
    }

    companion object {
        const val MAIN_CSV_FILE = "my_string_array.csv"
        private const val FILTER_TEXT = "Weide"
        /**
         * The two-digit year "yy" is resolved against a 2000 base, so "24" parses as 2024.
         */
        private val dateParseFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yy", Locale.GERMAN)

        /**
         * Sorting by date, then by original index, keeps input order for equal dates. For example,
         * A 01.05, A 02.05, B 03.05, A 04.05 yields three ranges: A 01.05–02.05 with 2 days, B
         * 03.05 with 1 day, and A 04.05 with 1 day. weideTage counts distinct dates, not the
         * calendar span: A on 01.05 and 05.05 with nothing between gives 01.05–05.05 with 2 days.
         */
        internal fun buildMergedRangesForYear(entries: List<String>, year: Int): List<WeideRange> {
            val entriesWithDataForYear = entries
                .mapIndexedNotNull { index, raw ->
                    parseEntryForYear(raw, year)?.let { (date, ort) ->
                        IndexedWeideEntry(index, date, ort)
                    }
                }
                .sortedWith(compareBy<IndexedWeideEntry>({ it.date }, { it.index }))

            if (entriesWithDataForYear.isEmpty()) return emptyList()

            val result = mutableListOf<WeideRange>()
            var currentOrt: String? = null
            val currentDates: MutableList<LocalDate> = mutableListOf()

            // Closes the current run of consecutive entries at the same location
            fun flushRange() {
                // Does nothing before the first entry has started a run.
                val ort = currentOrt ?: return
                if (currentDates.isEmpty()) return
                // Duplicate entries for the same day count only once.
                val uniqueSortedDates = currentDates.distinct().sorted()
                result += WeideRange(ort, uniqueSortedDates.first(), uniqueSortedDates.last(), uniqueSortedDates.size)
                currentDates.clear()
            }

            entriesWithDataForYear.forEach { entry ->
                when {
                    // The first entry opens the first run.
                    currentOrt == null -> {
                        currentOrt = entry.ort
                        currentDates.add(entry.date)
                    }
                    entry.ort == currentOrt -> currentDates.add(entry.date)
                    else -> {
                        // The open run is closed before a new location starts its own.
                        flushRange()
                        currentOrt = entry.ort
                        currentDates.add(entry.date)
                    }
                }
            }
            // Closes the last run, which no location change has ended.
            flushRange()

            return result
        }

        private fun parseEntryForYear(entry: String, year: Int): Pair<LocalDate, String>? {
            val parts = entry.split(';')
            // At least four fields are needed, since field 0 holds the date and field 3 the
            // location.
            if (parts.size < 4) return null
            val dateString = parts[0].trim()
            val ort = parts[3].trim()
            if (dateString.isBlank() || ort.isBlank()) return null

            return try {
                val date = LocalDate.parse(dateString, dateParseFormat)
                // This return leaves parseEntryForYear itself, dropping dates from other years.
                if (date.year != year) return null
                date to ort
            } catch (_: Exception) {
                null
            }
        }
    }
}

/*
 * Stores trip rows in a semicolon-separated CSV inside the app's internal files directory,
 * creating that file from a bundled seed asset the first time none exists. Reading builds a map
 * from normalized header names to column positions, so column order and a few alternate header
 * spellings do not matter. Writing always emits the fixed CSV_FIELDS order. appendTrip and
 * deleteTrip are read-modify-write: they load every row, change the list, and rewrite the whole
 * file through a temporary file.
 */
package com.example.nfcgemini25

import android.content.Context

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FahrtenCsvRepository {
    private const val ASSET_SEED = "fahrten/Fahrten_seed.csv"
    private const val CSV_GLOB_PREFIX = "Fahrten_"

    /**
     * Column order used for every write; reading looks columns up by header name, so it does not
     * depend on this order.
     */
    private val CSV_FIELDS = listOf(
        "Datum",
        "Startzeit",
        "Endzeit",
        "Zweck",
        "Fahrzeug",
        "Zusatz",
        "Abrechnung",
        "StartAdresse",
        "EndAdresse",
        "StartLat",
        "StartLon",
        "EndLat",
        "EndLon",
        "DistanzKm",
        "DauerMin"
    )

    /**
     * Makes header matching ignore case and plain spaces, e.g. " Start Adresse " becomes
     * "startadresse"; other whitespace inside a name is kept.
     */
    private fun normalizeHeader(header: String): String =
        header.trim().lowercase(Locale.GERMAN).replace(" ", "")

    /**
     * Reuses the most recently modified Fahrten_*.csv if there is one, so a single file stays
     * active across runs. Otherwise it creates a file named with the current second and fills it
     * from the seed asset.
     */
    fun ensureCsvFile(context: Context): File {
        val dir = context.filesDir
        val existing = dir.listFiles()
            ?.filter { it.name.startsWith(CSV_GLOB_PREFIX) && it.name.endsWith(".csv") }
            ?.maxByOrNull { it.lastModified() }
        if (existing != null) {
            return existing
        }
        val timestamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
        val file = File(dir, "$CSV_GLOB_PREFIX$timestamp.csv")
        context.assets.open(ASSET_SEED).use { input ->
            file.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        return file
    }

    /**
     * Returns the rows together with the file actually read, so callers that passed null can keep
     * writing to the file chosen by ensureCsvFile. An empty file yields an empty list.
     */
    fun loadTrips(context: Context, csvFile: File? = null): Pair<List<FahrtenRow>, File> {
        val target = csvFile ?: ensureCsvFile(context)
        val rows = mutableListOf<FahrtenRow>()
        target.bufferedReader().use { reader ->
            val headerLine = reader.readLine() ?: return Pair(emptyList(), target)
            // A leading byte-order mark would otherwise become part of the first header name, and
            // the "Datum" lookup would fail.
            val clean = if (headerLine.startsWith("\uFEFF")) headerLine.removePrefix("\uFEFF") else headerLine
            val headers = clean.split(";").map { it.trim() }
            // If two headers normalize to the same name, toMap keeps the later column.
            val index = headers.mapIndexed { idx, name -> normalizeHeader(name) to idx }.toMap()
            reader.lineSequence().forEach { line ->
                if (line.isBlank()) {
                    return@forEach
                }
                // Quoting is not recognized, so every semicolon ends a field; saveTrips replaces
                // semicolons in the free-text fields it sanitizes.
                val cols = line.split(";")
                val datum = valueFor(index, cols, "Datum")
                val startzeit = valueFor(index, cols, "Startzeit")
                // Skips filler lines such as ";;;;" that have neither a date nor a start time.
                if (datum.isBlank() && startzeit.isBlank()) {
                    return@forEach
                }
                // A missing column gives "" for that field. Zweck also accepts a "Fahrzweck" or
                // "Zweck der Fahrt" header, tried in that order.
                val row = FahrtenRow(
                    datum = datum,
                    startzeit = startzeit,
                    endzeit = valueFor(index, cols, "Endzeit"),
                    startAdresse = valueFor(index, cols, "StartAdresse"),
                    endAdresse = valueFor(index, cols, "EndAdresse"),
                    startLat = valueFor(index, cols, "StartLat"),
                    startLon = valueFor(index, cols, "StartLon"),
                    endLat = valueFor(index, cols, "EndLat"),
                    endLon = valueFor(index, cols, "EndLon"),
                    distanzKm = valueFor(index, cols, "DistanzKm"),
                    dauerMin = valueFor(index, cols, "DauerMin"),
                    zweck = valueFor(index, cols, "Zweck", "Fahrzweck", "ZweckderFahrt"),
                    fahrzeug = valueFor(index, cols, "Fahrzeug"),
                    zusatz = valueFor(index, cols, "Zusatz"),
                    abrechnung = valueFor(index, cols, "Abrechnung")
                )
                rows.add(row)
            }
        }
        return Pair(rows, target)
    }

    // Returns the value of the first header alias present in the row, or "" if none matches.
    private fun valueFor(index: Map<String, Int>, cols: List<String>, vararg keys: String): String {
        for (key in keys) {
            val idx = index[normalizeHeader(key)] ?: continue
            // A row with fewer columns than the header gives "" instead of throwing, and the next
            // alias is tried.
            if (idx < cols.size) {
                return cols[idx].trim()
            }
        }
        return ""
    }

    fun saveTrips(csvFile: File, rows: List<FahrtenRow>) {
        // Write to a temporary file first, then replace the target.
        val tempFile = File(csvFile.parentFile, "${csvFile.name}.tmp")
        tempFile.bufferedWriter().use { writer ->
            writer.write(CSV_FIELDS.joinToString(";"))
            writer.newLine()
            rows.forEach { row ->
                val cols = listOf(
                    row.datum,
                    row.startzeit,
                    row.endzeit,
                    row.zweck.sanitizeCsvField(),
                    row.fahrzeug.sanitizeCsvField(),
                    row.zusatz.sanitizeCsvField(),
                    row.abrechnung.sanitizeCsvField(),
                    row.startAdresse,
                    row.endAdresse,
                    row.startLat,
                    row.startLon,
                    row.endLat,
                    row.endLon,
                    row.distanzKm,
                    row.dauerMin
                )
                writer.write(cols.joinToString(";"))
                writer.newLine()
            }
        }
        // File.renameTo reports failure by returning false instead of throwing. In that case the
        // content is copied over the target and the temporary file is removed.
        if (!tempFile.renameTo(csvFile)) {
            tempFile.copyTo(csvFile, overwrite = true)
            tempFile.delete()
        }
    }

    /**
     * The new row goes to index 0, so the file lists the newest trip first. Reloading also drops
     * blank rows and rewrites all rows in CSV_FIELDS order.
     */
    fun appendTrip(context: Context, csvFile: File, row: FahrtenRow): File {
        val (rows, target) = loadTrips(context, csvFile)
        val updated = rows.toMutableList()
        updated.add(0, row)
        saveTrips(target, updated)
        return target
    }

    fun deleteTrip(context: Context, csvFile: File, row: FahrtenRow): File {
        val (rows, target) = loadTrips(context, csvFile)
        // Removes every row for which isSameTrip returns true, not just the first one.
        val updated = rows.filterNot { it.isSameTrip(row) }
        saveTrips(target, updated)
        return target
    }

    /**
     * For example, "Dienst; privat" becomes "Dienst, privat", which keeps the column count intact
     * when the file is read back.
     */
    private fun String.sanitizeCsvField(): String =
        replace(';', ',').trim()
}

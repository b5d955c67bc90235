/*
 * Keeps the herd data as a semicolon-separated UTF-8 CSV file in the app's files directory.
 * ensureCsvFile chooses the most recently modified Rinderbestand_*.csv, or creates one from the
 * seed asset if none exists. loadCattle reads a file into RinderRow objects by looking up header
 * names, with aliases allowed, and saveCattle rewrites the whole file with a fixed header through
 * a temporary file. updateTierwohl and mergeImportCsv each load the file, change the rows and save
 * them back. importCsv writes a new timestamped file, which ensureCsvFile will then pick as the
 * newest.
 */
package com.example.nfcgemini25

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Laden, Speichern und CSV-Import – App-eigene Arbeitsdatei (Rinderbestand_*.csv). */
internal object RinderCsvRepository {
    private const val ASSET_SEED = "rinder/Rinderbestand_seed.csv"
    private const val CSV_GLOB_PREFIX = "Rinderbestand_"

    /**
     * saveCattle writes this header and builds its values in the same order. parseCsv accepts
     * every name here except eBrunst and eKalbung, so those two are recomputed on each save rather
     * than read back.
     */
    private val CSV_FIELDS = listOf(
        "Ohrmarke / Name",
        "Geburt",
        "Brunst",
        "eBrunst",
        "Sprung",
        "eKalbung",
        "Geschl.",
        "T",
        "Milchkontrolle",
        "Laktierend",
        "Letzte Kalbung",
        "Ort",
        "Rasse(n)",
        "OM-Mutter",
        "Mname",
        "Zugang / Nachzucht",
        "Tierwohl",
    )

    /**
     * Header matching ignores case and spaces, so "Ohrmarke / Name" and "OHRMARKE/NAME" both
     * become "ohrmarke/name", while "Ohrmarke-Name" stays a separate key.
     */
    private fun normalizeHeader(header: String): String {
        return header.trim().lowercase().replace(" ", "")
    }

    /** Jüngste Rinderbestand_*.csv im Arbeitsverzeichnis; sonst Kopie der Seed-Datei aus den Assets. */
    fun ensureCsvFile(context: Context): File {
        val dir = context.filesDir
        // listFiles can return null; in that case, as when nothing matches, the seed is copied.
        // Leftover .tmp files are excluded because of the .csv suffix check.
        val existing = dir.listFiles()
            ?.filter { it.name.startsWith(CSV_GLOB_PREFIX) && it.name.endsWith(".csv") }
            ?.maxByOrNull { it.lastModified() }
        if (existing != null) return existing

        // The timestamp has one-second resolution, so a second file created within the same second
        // gets the same name and overwrites the first.
        val stamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
        val target = File(dir, "$CSV_GLOB_PREFIX$stamp.csv")
        context.assets.open(ASSET_SEED).use { input ->
            FileOutputStream(target).use { output -> input.copyTo(output) }
        }
        return target
    }

    /**
     * The chosen file is returned together with the rows, so callers can save back to the exact
     * file that was read.
     */
    fun loadCattle(context: Context, csvFile: File? = null): Pair<List<RinderRow>, File> {
        val file = csvFile ?: ensureCsvFile(context)
        val rows = file.bufferedReader(Charsets.UTF_8).use { reader -> parseCsv(reader) }
        return rows to file
    }

    private fun parseCsv(reader: BufferedReader): List<RinderRow> {
        val rows = mutableListOf<RinderRow>()
        // An input with no lines gives an empty list.
        val headerLine = reader.readLine() ?: return emptyList()
        // A UTF-8 BOM is removed from the first header. Fields are split on every semicolon
        // without quote handling, so a semicolon inside a value shifts all later columns.
        val headers = headerLine.removePrefix("\uFEFF").split(";").map { it.trim() }
        // If two headers normalize to the same key, the later column index wins.
        val headerIndex = headers.mapIndexed { index, name -> normalizeHeader(name) to index }.toMap()

        // Aliases are tried in the given order. An alias that is missing from the header, or whose
        // index lies past the end of a short row, is skipped. For example, a file with only a
        // "Standort" header still fills ort, and if nothing matches the result is "".
        fun value(values: List<String>, vararg names: String): String {
            for (name in names) {
                val idx = headerIndex[normalizeHeader(name)] ?: continue
                if (idx < values.size) return values[idx].trim()
            }
            return ""
        }

        reader.lineSequence().forEach { line ->
            if (line.isBlank()) return@forEach
            val values = line.split(";")
            // The combined "Ohrmarke / Name" field is used first. Separate Ohrmarke or Name
            // columns only fill whichever part came out blank.
            val combined = value(values, "Ohrmarke / Name", "Ohrmarke-Name", "Tier")
            val parsed = RinderDateUtils.splitOhrmarkeName(combined)
            var ohrmarke = parsed.first
            var name = parsed.second
            if (ohrmarke.isBlank()) {
                ohrmarke = value(values, "Ohrmarke", "Ohrmarkennummer")
            }
            if (name.isBlank()) {
                name = value(values, "Name", "Tiername")
            }
            // Lines with neither an ear tag nor a name are dropped.
            if (ohrmarke.isBlank() && name.isBlank()) return@forEach
            rows.add(
                RinderRow(
                    ohrmarke = ohrmarke,
                    name = name,
                    geburt = value(values, "Geburt", "Geburtsdatum"),
                    brunst = value(values, "Brunst", "Brunstdatum"),
                    sprung = value(values, "Sprung", "Besamung", "Belegung"),
                    geschlecht = value(values, "Geschl.", "Geschlecht", "Sex"),
                    t = RinderDateUtils.normalizeT(value(values, "T")),
                    m = RinderDateUtils.normalizeM(value(values, "Milchkontrolle", "M", "Milch", "Milchleistung")),
                    laktierend = RinderDateUtils.normalizeLaktierend(value(values, "Laktierend", "Lakt.status")),
                    letzteKalbung = value(values, "Letzte Kalbung", "LetzteKalbung", "Kalbung"),
                    ort = value(values, "Ort", "Standort", "Stall"),
                    rasse = value(values, "Rasse(n)", "Rasse"),
                    mutter = value(values, "OM-Mutter", "Mutter", "Mutter-Ohrmarke", "Mutterohrmarke"),
                    mname = value(values, "Mname", "MName", "Muttername"),
                    zugang = value(values, "Zugang / Nachzucht", "Zugang", "Herkunft", "Nachzucht"),
                    tierwohl = value(values, "Tierwohl", "Tierwohl-Probleme"),
                ),
            )
        }
        return rows
    }

    /** Schreibt zuerst in eine .tmp-Datei und ersetzt dann die Zieldatei. */
    fun saveCattle(csvFile: File, rows: List<RinderRow>) {
        // The temporary file is placed in the same directory so that the rename stays on the same
        // filesystem.
        val tmp = File(csvFile.parentFile, "${csvFile.name}.tmp")
        tmp.bufferedWriter(Charsets.UTF_8).use { writer ->
            writer.write(CSV_FIELDS.joinToString(";"))
            writer.newLine()
            for (row in rows) {
                // "Nachzucht" in any letter case is kept as it is; every other zugang value is
                // passed through the date normalizer.
                val zugangValue = if (row.zugang.equals("Nachzucht", ignoreCase = true)) {
                    row.zugang
                } else {
                    RinderDateUtils.normalizeDateForStorage(row.zugang)
                }
                val line = listOf(
                    RinderDateUtils.ohrmarkeName(row),
                    RinderDateUtils.normalizeDateForStorage(row.geburt),
                    RinderDateUtils.normalizeDateForStorage(row.brunst),
                    RinderDateUtils.computeEbrunstStorage(row.brunst),
                    RinderDateUtils.normalizeDateForStorage(row.sprung),
                    RinderDateUtils.computeEkalbungStorage(row.sprung),
                    row.geschlecht,
                    row.t,
                    row.m,
                    row.laktierend,
                    RinderDateUtils.normalizeDateForStorage(row.letzteKalbung),
                    row.ort,
                    row.rasse,
                    row.mutter,
                    row.mname,
                    zugangValue,
                    row.tierwohl,
                ).joinToString(";")
                writer.write(line)
                writer.newLine()
            }
        }
        // If the rename fails, the temporary file is copied over the target and then deleted.
        if (!tmp.renameTo(csvFile)) {
            tmp.copyTo(csvFile, overwrite = true)
            tmp.delete()
        }
    }

    /**
     * Only the first row whose ohrmarke matches exactly is changed, and an unknown tag throws. The
     * row is modified in place before the whole list is saved again.
     */
    fun updateTierwohl(context: Context, csvFile: File, ohrmarke: String, tierwohl: String): File {
        val (rows, file) = loadCattle(context, csvFile)
        val mutable = rows.toMutableList()
        val row = mutable.firstOrNull { it.ohrmarke == ohrmarke }
            ?: throw IllegalArgumentException("Tier nicht gefunden: $ohrmarke")
        row.tierwohl = tierwohl
        saveCattle(file, mutable)
        return file
    }

    /**
     * Incoming rows are appended only if their ear tag is new, and known is updated as rows are
     * added so duplicates within the import are also skipped. For example, with existing A and B
     * and incoming B, C, C and a row with no tag, only C is added and the count is 1. Rows without
     * a tag are never imported.
     */
    fun mergeImportCsv(context: Context, targetFile: File, source: InputStream): Pair<File, Int> {
        val existing = loadCattle(context, targetFile).first.toMutableList()
        val known = existing.map { it.ohrmarke }.toMutableSet()
        val incoming = source.bufferedReader(Charsets.UTF_8).use { reader -> parseCsv(reader) }
        var added = 0
        for (row in incoming) {
            if (row.ohrmarke.isBlank() || row.ohrmarke in known) continue
            existing.add(row)
            known.add(row.ohrmarke)
            added++
        }
        saveCattle(targetFile, existing)
        return targetFile to added
    }

    /**
     * The stream is copied byte for byte without parsing and is closed afterwards.
     */
    fun importCsv(context: Context, source: InputStream): File {
        val stamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
        val target = File(context.filesDir, "$CSV_GLOB_PREFIX$stamp.csv")
        source.use { input ->
            FileOutputStream(target).use { output -> input.copyTo(output) }
        }
        return target
    }
}

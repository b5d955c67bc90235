/*
 * Manages hourly rates for Zuggerät, Zusatzgerät and Mannstunde entries, kept as
 * semicolon-separated CSV files named FahrtenRates_<timestamp>.csv in the app's files directory.
 * ensureRatesFile picks the most recently modified such file, or seeds a new one from the bundled
 * asset, and loadRates parses it into rows by matching column headers against alias lists.
 * importCsv and saveRates write new content, and an imported file becomes the active one because
 * it is the newest. buildEditableRates merges the loaded rows with the option lists from resources
 * for editing. computeTripCost multiplies the matching rates by the trip duration in hours.
 */
package com.example.nfcgemini25

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FahrtenRatesRepository {

    private const val CSV_GLOB_PREFIX = "FahrtenRates_"
    private const val ASSET_SEED = "fahrten/Fahrten_rates_seed.csv"

    private val CSV_HEADER = listOf("Gerät", "Typ", "Stundensatz")

    /**
     * German symbols give a comma decimal and dot grouping, so 1234.5 formats as "1.234,50".
     */
    private val moneyFormat = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.GERMAN))

    /**
     * Header cells and lookup labels both pass through this, so "Stunden satz " and "Stundensatz"
     * both become "stundensatz" and compare equal.
     */
    private fun normalizeHeader(header: String): String = header.trim().lowercase(Locale.GERMAN).replace(" ", "")

    /**
     * An unrecognised type yields null, which makes parseRatesFile drop that row.
     */
    private fun parseTyp(raw: String): FahrtenRateTyp? =
        when (normalizeHeader(raw)) {
            "zuggeraet", "zugger\u00E4t", "fahrzeug" -> FahrtenRateTyp.ZUGGERAET
            "zusatzgeraet", "zusatzger\u00E4t", "zusatz" -> FahrtenRateTyp.ZUSATZGERAET
            "mannstunde", "mannstunden" -> FahrtenRateTyp.MANNSTUNDE
            else -> null
        }

    /**
     * "45,50 €" becomes "45,50", then "45.50", then 45.5. Blank, non-numeric or negative input
     * gives null. A grouped value like "1.234,50" turns into "1.234.50" and is rejected.
     */
    private fun parseStundenpreis(raw: String): Double? {
        val v = raw.trim()
            .replace("\u20AC", "")
            .replace(" ", "")
        if (v.isEmpty()) return null
        val num = v.replace(",", ".").toDoubleOrNull() ?: return null
        if (num < 0.0) return null
        return num
    }

    /**
     * Returns null when the directory cannot be listed or no file matches, and the newest
     * lastModified wins among several matches.
     */
    private fun findLatestRatesFile(context: Context): File? =
        context.filesDir.listFiles()
            ?.filter { it.name.startsWith(CSV_GLOB_PREFIX) && it.name.endsWith(".csv") }
            ?.maxByOrNull { it.lastModified() }

    /**
     * An existing file is returned untouched. Otherwise the asset is copied, and any exception,
     * such as a missing asset or a write error, results in null.
     */
    fun ensureRatesFile(context: Context): File? {
        findLatestRatesFile(context)?.let { return it }

        // No rates file yet: seed one from the bundled asset
        val stamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
        val target = File(context.filesDir, "$CSV_GLOB_PREFIX$stamp.csv")
        return try {
            context.assets.open(ASSET_SEED).use { inputStream ->
                FileOutputStream(target).use { out ->
                    inputStream.copyTo(out)
                }
            }
            target
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A caller-supplied file is used as is. Without one the method falls back to ensureRatesFile,
     * and if that also fails it returns an empty list with a null file.
     */
    fun loadRates(context: Context, csvFile: File? = null): Pair<List<FahrtenRateRow>, File?> {
        val file = csvFile ?: ensureRatesFile(context) ?: return Pair(emptyList(), null)
        val rows = parseRatesFile(file)
        return Pair(rows, file)
    }

    fun parseRatesFile(file: File): List<FahrtenRateRow> {
        val rows = mutableListOf<FahrtenRateRow>()
        file.bufferedReader().use { reader ->
            val firstLine = reader.readLine() ?: return emptyList()
            // Strips a UTF-8 byte order mark so that the first header cell still matches its
            // alias.
            val headerLine = firstLine.removePrefix("\uFEFF")
            val header = headerLine.split(";").map { it.trim() }
            // If two headers normalise to the same key, toMap keeps the last column index.
            val idx = header.mapIndexed { i, h -> normalizeHeader(h) to i }.toMap()

            // Rows with a blank name, an unknown type or an invalid price are skipped silently,
            // with no error reported.
            reader.lineSequence().forEach { line ->
                if (line.isBlank()) return@forEach
                val parts = line.split(";")
                val geraet = valueFor(idx, parts, "Gerät", "Geraet", "Fahrzeug", "Name", "Zusatz")
                if (geraet.isBlank()) return@forEach
                val typ = parseTyp(valueFor(idx, parts, "Typ", "Kategorie", "Art")) ?: return@forEach
                val stundenpreis = parseStundenpreis(
                    valueFor(idx, parts, "Stundensatz", "Stundenpreis", "StundensatzEUR", "Preis", "Rate")
                ) ?: return@forEach
                rows.add(FahrtenRateRow(geraet, typ, stundenpreis))
            }
        }
        return rows
    }

    /**
     * Labels are tried in order. A label whose header is missing, or whose column lies beyond a
     * short line, falls through to the next label, and "" is returned when none match.
     */
    private fun valueFor(idx: Map<String, Int>, parts: List<String>, vararg labels: String): String {
        for (label in labels) {
            val col = idx[normalizeHeader(label)] ?: continue
            if (col < parts.size) return parts[col].trim()
        }
        return ""
    }

    @Throws(IOException::class)
    fun importCsv(context: Context, source: InputStream): File {
        val stamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
        val target = File(context.filesDir, "$CSV_GLOB_PREFIX$stamp.csv")
        source.use { input ->
            target.outputStream().use { out -> input.copyTo(out) }
        }
        val rows = parseRatesFile(target)
        if (rows.isEmpty()) {
            target.delete()
            throw IllegalArgumentException("Keine gültigen Stundensätze in der CSV-Datei gefunden.")
        }
        return target
    }

    fun parseStundenpreisInput(raw: String): Double? = parseStundenpreis(raw)

    private fun typLabel(typ: FahrtenRateTyp): String =
        when (typ) {
            FahrtenRateTyp.ZUGGERAET -> "Zuggerät"
            FahrtenRateTyp.ZUSATZGERAET -> "Zusatzgerät"
            FahrtenRateTyp.MANNSTUNDE -> "Mannstunde"
        }

    /**
     * Locale.US forces a dot decimal, e.g. 12.5 becomes "12.50", which parseStundenpreis reads
     * back unchanged.
     */
    private fun formatRateForCsv(value: Double): String = String.format(Locale.US, "%.2f", value)

    /**
     * The result lists every configured Zuggerät name, then Zusatzgerät, then Mannstunde, each
     * with its loaded rate or 0.0. Loaded rows whose name is not in their type's option list
     * follow at the end, so a CSV-only device such as an extra tractor is kept.
     */
    fun buildEditableRates(context: Context): List<FahrtenRateRow> {
        val (loaded, _) = loadRates(context)
        // associateBy keeps the last row when the CSV holds duplicate type and name pairs.
        val index = loaded.associateBy { it.typ to it.geraet }
        val zuggeraet = context.resources.getStringArray(R.array.fahrten_fahrzeug_options)
            .filter { it.isNotBlank() }
        val zusatzgeraet = context.resources.getStringArray(R.array.fahrten_zusatz_options)
            .filter { it.isNotBlank() }
        val mannstunden = context.resources.getStringArray(R.array.fahrten_mannstunde_options)
            .filter { it.isNotBlank() }

        val editable = mutableListOf<FahrtenRateRow>()
        for (name in zuggeraet) {
            editable.add(index[FahrtenRateTyp.ZUGGERAET to name] ?: FahrtenRateRow(name, FahrtenRateTyp.ZUGGERAET, 0.0))
        }
        for (name in zusatzgeraet) {
            editable.add(index[FahrtenRateTyp.ZUSATZGERAET to name] ?: FahrtenRateRow(name, FahrtenRateTyp.ZUSATZGERAET, 0.0))
        }
        for (name in mannstunden) {
            editable.add(index[FahrtenRateTyp.MANNSTUNDE to name] ?: FahrtenRateRow(name, FahrtenRateTyp.MANNSTUNDE, 0.0))
        }
        for (row in loaded) {
            val known = when (row.typ) {
                FahrtenRateTyp.ZUGGERAET -> zuggeraet.contains(row.geraet)
                FahrtenRateTyp.ZUSATZGERAET -> zusatzgeraet.contains(row.geraet)
                FahrtenRateTyp.MANNSTUNDE -> mannstunden.contains(row.geraet)
            }
            if (!known) editable.add(row)
        }
        return editable
    }

    @Throws(IOException::class)
    fun saveRates(context: Context, rows: List<FahrtenRateRow>, csvFile: File? = null): File {
        val target = csvFile ?: ensureRatesFile(context)
            ?: throw IllegalStateException("Keine Stundensatz-Datei vorhanden.")
        // Write to a temporary file first, then replace the target
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.bufferedWriter().use { writer ->
            writer.write(CSV_HEADER.joinToString(";"))
            writer.newLine()
            rows.forEach { row ->
                val line = listOf(
                    row.geraet.replace(';', ','),
                    typLabel(row.typ),
                    formatRateForCsv(row.stundenpreis)
                ).joinToString(";")
                writer.write(line)
                writer.newLine()
            }
        }
        // When the rename fails, the temp file is copied over the target and then removed, so the
        // target ends up with the new content either way.
        if (!tmp.renameTo(target)) {
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
        return target
    }

    /**
     * With duplicate entries, the first row in list order supplies the rate.
     */
    fun rateFor(rows: List<FahrtenRateRow>, geraet: String, typ: FahrtenRateTyp): Double? =
        rows.firstOrNull { it.typ == typ && it.geraet == geraet }?.stundenpreis

    fun zuggeraetNames(rows: List<FahrtenRateRow>): List<String> =
        rows.filter { it.typ == FahrtenRateTyp.ZUGGERAET }.map { it.geraet }

    fun zusatzgeraetNames(rows: List<FahrtenRateRow>): List<String> =
        rows.filter { it.typ == FahrtenRateTyp.ZUSATZGERAET }.map { it.geraet }

    /**
     * Only the exact values "Agrar" and "Forst", after trimming, select a Mannstunde row; any
     * other value gives no labour component.
     */
    fun mannstundeGeraetFor(abrechnung: String): String? = when (abrechnung.trim()) {
        "Agrar" -> "Mannstunde Agrar"
        "Forst" -> "Mannstunde Forst"
        else -> null
    }

    fun computeTripCost(
        rows: List<FahrtenRateRow>,
        fahrzeug: String,
        zusatz: String,
        dauerMin: String,
        abrechnung: String = ""
    ): FahrtenTripCost? {
        // Accepts a comma decimal. For example, "90" minutes is 1.5 hours, so a Zuggerät rate of
        // 40.0 gives 60.0, while a missing Zusatz rate leaves that component null.
        val minuten = dauerMin.trim().replace(",", ".").toDoubleOrNull() ?: return null
        if (minuten <= 0) return null
        val stunden = minuten / 60.0
        val rateZuggeraet = fahrzeug.takeIf { it.isNotBlank() }?.let { rateFor(rows, it, FahrtenRateTyp.ZUGGERAET) }
        val rateZusatz = zusatz.takeIf { it.isNotBlank() }?.let { rateFor(rows, it, FahrtenRateTyp.ZUSATZGERAET) }
        val mannstundeGeraet = mannstundeGeraetFor(abrechnung)
        val rateMannstunde = mannstundeGeraet?.let { rateFor(rows, it, FahrtenRateTyp.MANNSTUNDE) }
        // Null is returned only when none of the three rates could be found; a partial match still
        // produces a cost.
        if (rateZuggeraet == null && rateZusatz == null && rateMannstunde == null) return null
        return FahrtenTripCost(
            rateZuggeraet?.times(stunden),
            rateZusatz?.times(stunden),
            rateMannstunde?.times(stunden)
        )
    }

    /**
     * 60.0 is formatted as "60,00 €".
     */
    fun formatMoney(value: Double): String = moneyFormat.format(value) + " \u20AC"

    /**
     * Only Zuggerät and Zusatzgerät rows are counted; Mannstunde rows do not appear in the
     * summary.
     */
    fun summaryText(context: Context, rows: List<FahrtenRateRow>, file: File?): String {
        if (file == null || rows.isEmpty()) return context.getString(R.string.fahrten_rates_none)
        val zug = rows.count { it.typ == FahrtenRateTyp.ZUGGERAET }
        val zus = rows.count { it.typ == FahrtenRateTyp.ZUSATZGERAET }
        return context.getString(R.string.fahrten_rates_summary, file.name, zug, zus)
    }
}

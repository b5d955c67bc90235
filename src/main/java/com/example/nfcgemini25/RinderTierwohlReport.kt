package com.example.nfcgemini25

import android.content.Context
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Erstellt aus der Liste der ausgewählten Tiere einen CSV-Bericht der Tierwohl-
 * Kontrollliste, mit Summenzeile je Merkmal.
 */
object RinderTierwohlReport {

    private const val NAME_HEADER = "Tier"
    private const val SUM_LABEL = "Summe"

    /** Erzeugt die CSV-Datei im Cache-Ordner und gibt sie zurück. */
    @Throws(IOException::class)
    fun generate(context: Context, rows: List<RinderRow>): File {
        // Locale.US keeps the digits ASCII in the file name. Two reports made within the same
        // second get the same name, and the later one overwrites the earlier.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val file = File(context.cacheDir, "TierwohlReport_$timeStamp.csv")

        val issues = RinderTierwohl.issues
        // counts[i] holds the total for issues[i], so its order must match the header columns.
        val counts = IntArray(issues.size)

        // use() closes the writer even when a write throws. The IOException still reaches the
        // caller.
        file.bufferedWriter(Charsets.UTF_8).use { writer ->
            // Kopf: Tier + alle Merkmale
            writer.write((listOf(NAME_HEADER) + issues).joinToString(";"))
            writer.newLine()

            // je Tier eine Zeile: Name bzw. Ohrmarke mit Kurznummer + markierte Felder
            for (row in rows) {
                // decode() drops unknown entries, so they are never shown or counted.
                val set = RinderTierwohl.decode(row.tierwohl)
                val cells = mutableListOf(animalLabel(row).csvCell())
                issues.forEachIndexed { i, issue ->
                    val marked = set.contains(issue)
                    if (marked) counts[i]++
                    cells.add(if (marked) "1" else "")
                }
                writer.write(cells.joinToString(";"))
                writer.newLine()
            }

            // Summenzeile
            val sumCells = mutableListOf(SUM_LABEL.csvCell())
            // A sum of zero is written as an empty cell, the same as an unmarked field.
            counts.forEach { sumCells.add(if (it > 0) it.toString() else "") }
            writer.write(sumCells.joinToString(";"))
            writer.newLine()
        }
        return file
    }

    /**
     * A name that is blank after trimming falls back to the ear tag. Both forms end with the short
     * number, e.g. "Berta (12)".
     */
    private fun animalLabel(row: RinderRow): String =
        if (row.name.trim().isNotEmpty()) "${row.name.trim()} (${row.kurzno})"
        else "${row.ohrmarke} (${row.kurzno})"

    /** Escaped einen Zellwert nach den CSV-Regeln (Trennzeichen ';'). */
    private fun String.csvCell(): String {
        // Cells holding ';', '"' or a line break are quoted, with inner quotes doubled. Example:
        // Berta "B" (12) becomes "Berta ""B"" (12)".
        return if (any { it == ';' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + replace("\"", "\"\"") + "\""
        } else {
            this
        }
    }
}

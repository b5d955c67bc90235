/*
 * Checks the herd CSV rules under Robolectric with real files in the application's files
 * directory. Each test writes CSV text and then loads, merges or saves it through
 * RinderCsvRepository. It compares the rows, the rewritten lines or the values of the
 * RinderDateUtils helpers. The expected header and row layout come from RinderActivityTest.
 */
package com.example.nfcgemini25

import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RinderRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun csvHeaderAliasesAndByteOrderMarkAreRead() {
        val file = File(app.filesDir, "herde.csv")
        // The text has a byte order mark, alias headings and a last row without an ear tag.
        // single() passes only if that row is dropped and the mark is stripped from the first
        // heading.
        file.writeText("\uFEFFOhrmarke;Tiername;Geburtsdatum;Sex;Standort;Besamung;Lakt.status;Milch\nDE01;Erna;05.03.24;W;Stall;01.03.2024;mk;x\n;;\n")
        val row = RinderCsvRepository.loadCattle(app, file).first.single()
        assertEquals(listOf("DE01", "Erna", "05.03.24", "W", "Stall", "01.03.2024", "MK", ""),
            listOf(row.ohrmarke, row.name, row.geburt, row.geschlecht, row.ort, row.sprung, row.laktierend, row.m))

        RinderCsvRepository.saveCattle(file, listOf(row))
        val saved = file.readLines()
        assertEquals(RinderActivityTest.HEADER, saved[0])
        // Saving joins the name to the ear tag and widens the year to four digits. It also fills
        // in the calving date 13.12.2024, which is 287 days after the insemination on 01.03.2024.
        assertEquals("DE01 - Erna;05.03.2024;;;01.03.2024;13.12.2024;W;;;MK;;Stall;;;;;", saved[1])
    }

    @Test
    fun mergeKeepsExistingRowsAndCountsOnlyNewEarTags() {
        val file = File(app.filesDir, "herde.csv")
        file.writeText(RinderActivityTest.HEADER + "\n" + RinderActivityTest.row("DE01", "Anna", "01.01.2020", "W", "Stall") + "\n")
        val import = RinderActivityTest.HEADER + "\n" +
            listOf(
                RinderActivityTest.row("DE01", "Anna", "01.01.2020", "W", "Weide"),
                RinderActivityTest.row("DE02", "Berta", "01.01.2021", "W", "Weide"),
                RinderActivityTest.row("DE02", "Doppelt", "01.01.2021", "W", "Weide"),
                ";Namenlos;01.01.2022",
            ).joinToString("\n")
        // Only DE02 Berta is new. DE01 already exists, the second DE02 repeats an ear tag and the
        // last row has none, so added is 1.
        val (target, added) = RinderCsvRepository.mergeImportCsv(app, file, import.byteInputStream())
        assertEquals(file to 1, target to added)
        val rows = RinderCsvRepository.loadCattle(app, file).first
        // The existing DE01 keeps Stall instead of taking the imported Weide.
        assertEquals(listOf("DE01" to "Stall", "DE02" to "Weide"), rows.map { it.ohrmarke to it.ort })
        assertEquals("Berta", rows[1].name)
    }

    @Test
    fun datesParseInBothFormsAndDeriveExpectedDates() {
        // A two-digit year is read as 20yy, and a single-digit day or month is rejected.
        assertEquals(LocalDate.of(2098, 3, 5), RinderDateUtils.parseDate("05.03.98"))
        assertNull(RinderDateUtils.parseDate("5.3.2024"))
        assertEquals("22.03.24", RinderDateUtils.computeEbrunst("01.03.2024"))
        assertEquals("13.12.24", RinderDateUtils.computeEkalbung("01.03.24"))
        assertEquals("", RinderDateUtils.computeEkalbung("bald"))
        assertEquals("05.03.2024", RinderDateUtils.normalizeDateForStorage("05.03.24"))
        assertEquals("Nachzucht", RinderDateUtils.formatDateForDisplay("Nachzucht"))
        // Only whole months count, so 15 January to 14 March is one month.
        assertEquals(1, RinderDateUtils.ageInMonths(LocalDate.of(2024, 1, 15), LocalDate.of(2024, 3, 14)))
        assertEquals("1J2M", RinderDateUtils.formatAlter(RinderActivityTest.ago(14)))
        assertEquals("1J", RinderDateUtils.formatAlter(RinderActivityTest.ago(12)))
        assertEquals("", RinderDateUtils.formatAlter(RinderDateUtils.formatDateStorage(LocalDate.now().plusDays(40))))
        // The short number is four characters starting at the fifth, so AB12345678 gives 3456, and
        // a tag that is too short gives an empty string.
        assertEquals("3456", RinderDateUtils.kurznoFromOhrmarke("AB12345678"))
        assertEquals("", RinderDateUtils.kurznoFromOhrmarke("AB123"))
    }

    @Test
    fun ageFilterNeedsTheWholeMonthsAndAParseableBirthDate() {
        // Five months fails 6 Monate and eleven fails 1 Jahr. An empty birth date fails any age
        // but passes unbekannt.
        assertFalse(RinderDateUtils.passesAgeFilter(RinderActivityTest.ago(5), "6 Monate"))
        assertTrue(RinderDateUtils.passesAgeFilter(RinderActivityTest.ago(6), "6 Monate"))
        assertFalse(RinderDateUtils.passesAgeFilter(RinderActivityTest.ago(11), "1 Jahr"))
        assertFalse(RinderDateUtils.passesAgeFilter("", "3 Monate"))
        assertTrue(RinderDateUtils.passesAgeFilter("", "unbekannt"))
    }

    @Test
    fun tierwohlReportSumsEachFindingAndQuotesCells() {
        val berta = RinderCsvRepository.loadCattle(app, File(app.filesDir, "h.csv").apply {
            writeText(RinderActivityTest.HEADER + "\nDE0934512345 - Berta \"B\";01.01.2020;;;;;W;;;;;Stall;;;;;Hautpilz, Foo,Verletzungen\n" +
                "DE0934523456;01.01.2021;;;;;W;;;;;Stall;;;;;Hautpilz\nDE0934534567 - Cleo;01.01.2022;;;;;W;;;;;Stall;;;;;\n")
        }).first
        val lines = RinderTierwohlReport.generate(app, berta).readLines()
        assertEquals("Tier;" + RinderTierwohl.issues.joinToString(";"), lines[0])
        // Quotes are doubled and the cell is quoted. The label is the name, or the ear tag when
        // there is no name, plus the short number, and Foo adds nothing.
        assertEquals("\"Berta \"\"B\"\" (3451)\";;;;;;1;1;;;", lines[1])
        assertEquals("DE0934523456 (3452);;;;;;;1;;;", lines[2])
        assertEquals("Cleo (3453);;;;;;;;;;", lines[3])
        // The sum row counts Hautpilz twice, once for each animal that has it.
        assertEquals("Summe;;;;;;1;2;;;", lines[4])
    }
}

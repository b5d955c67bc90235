/*
 * Tests the other screens that read the tag log: pasture periods, feed stock and a plain table
 * view. Lines are written straight into the files before each screen starts, and the shown rows
 * are read back as lists of cell texts. Two tests call MengenflussRepository directly instead of
 * going through the screen.
 */
package com.example.nfcgemini25

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is the two-digit current year, matching the dd.MM.yy dates of log lines, so those
     * entries count as this year's.
     */
    private val year = LocalDate.now().year % 100

    @Before
    fun setUp() = AppHost.prepare()

    private fun log(vararg lines: String) = File(app.filesDir, "my_string_array.csv").writeText(lines.joinToString("\n") + "\n")

    /**
     * Every child of the container must be a LinearLayout whose children are all TextViews; any
     * other view fails the cast.
     */
    private fun rows(activity: Activity, containerId: Int) = activity.findViewById<LinearLayout>(containerId).let { c ->
        (0 until c.childCount).map { r -> (c.getChildAt(r) as LinearLayout).let { row -> (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() } } }
    }

    @Test
    fun pastureShowsThisYearsPeriodsMergedByPlace() {
        log("01.05.$year;08:00;Weide;Nordwiese", "03.05.$year;08:00;Weide;Nordwiese", "03.05.$year;18:00;Weide;Nordwiese",
            "10.05.$year;08:00;Weide;Südhang", "02.06.$year;08:00;Weide;Nordwiese", "01.05.${year - 1};08:00;Weide;Nordwiese",
            "04.05.$year;08:00;misten;Nordwiese")
        val activity = AppHost.start(WeideActivity::class.java).get()
        // Only this year's Weide lines count. The three Nordwiese lines on 01.05 and 03.05 merge
        // into one period showing 2. Südhang breaks the run, so 02.06 starts a new Nordwiese
        // period. Last year's line and the misten line are left out.
        assertEquals(listOf(
            listOf("1", "01.05", "03.05", "2", "Nordwiese"),
            listOf("2", "10.05", "10.05", "1", "Südhang"),
            listOf("3", "02.06", "02.06", "1", "Nordwiese"),
        ), rows(activity, R.id.weideRowsContainer))
        assertEquals("Aus my_string_array.csv: 3 Weidezeiten", activity.findViewById<TextView>(R.id.weideSubtitleTextView).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.weideEmptyTextView).visibility)
    }

    @Test
    fun pastureWithoutEntriesShowsTheEmptyText() {
        log("01.05.${year - 1};08:00;Weide;Nordwiese")
        val activity = AppHost.start(WeideActivity::class.java).get()
        val empty = activity.findViewById<TextView>(R.id.weideEmptyTextView)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals("Keine Weide-Einträge im Jahr ${LocalDate.now().year}.", empty.text.toString())
    }

    @Test
    fun feedStockDeductsLoggedQuantitiesAndEditsWithChecks() {
        log("01.12.26;08:00;Mengenfluss;Weizenkorn;x;4", "02.12.26;08:00;Mengenfluss;roggenkorn", "03.12.26;08:00;Mengenfluss;Weizenkorn;Lager 2;3")
        val activity = AppHost.start(MengenflussActivity::class.java).get()
        assertTrue(File(app.filesDir, "mengenfluss_konten.csv").exists())
        // Products start at 0 sacks of 50 kg. The last column sums the logged quantities, 4 + 3
        // for Weizenkorn, and roggenkorn without a number counts 1 under the capitalised name.
        assertEquals(listOf(
            listOf("Weizenkorn", "0", "50", "0", "7"),
            listOf("Roggenkorn", "0", "50", "0", "1"),
            listOf("Dinkelkorn", "0", "50", "0", "0"),
        ), rows(activity, R.id.mengenflussRowsContainer))

        activity.findViewById<LinearLayout>(R.id.mengenflussRowsContainer).getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val saecke = dialog.findViewById<EditText>(R.id.mengenflussEditSaeckeEditText)!!
        val kg = dialog.findViewById<EditText>(R.id.mengenflussEditKgEditText)!!
        // A negative or fractional sack count, or a zero weight, each give a toast and leave the
        // dialog open.
        for ((input, message) in listOf(("-1" to "50") to "Säcke: ganze Zahl ab 0 eingeben.", ("2.5" to "50") to "Säcke: ganze Zahl ab 0 eingeben.",
            ("20" to "0") to "kg pro Sack muss größer als 0 sein.")) {
            saecke.setText(input.first)
            kg.setText(input.second)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            assertTrue(dialog.isShowing)
        }
        kg.setText("12,5")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // 12,5 is accepted with a comma. The row shows 20 − 7 = 13 sacks and 13 × 12.5 = 162,5 kg,
        // while the file keeps the entered 20 sacks.
        assertEquals(listOf("Weizenkorn", "13", "12.5", "162,5", "7"), rows(activity, R.id.mengenflussRowsContainer)[0])
        assertTrue(File(app.filesDir, "mengenfluss_konten.csv").readLines().contains("Weizenkorn;20;12.5"))
    }

    @Test
    fun deductionRulesAndStockNeverBelowZero() {
        log("Mengenfluss;Dinkelkorn;a;b;c;6;2", "Mengenfluss;Dinkelkorn;1.5;2", "Dinkelkorn;Mengenfluss;x", "Mengenfluss;Hafer;9")
        MengenflussRepository.updateAccount(app, "dinkelkorn", 5, 25.0)
        // The three Dinkelkorn lines add up to 9, and the Hafer line adds no key.
        assertEquals(mapOf("dinkelkorn" to 9), MengenflussRepository.deductionsFromLog(app))
        val dinkel = MengenflussRepository.buildDisplayRows(app).single { it.produkt == "Dinkelkorn" }
        // The lowercase account name still matches the Dinkelkorn row. Stock would be 5 − 9 = −4
        // sacks but shows 0, and the kg total is 0.0.
        assertEquals(MengenflussDisplayRow("Dinkelkorn", 5, 9, 0, 25.0, 0.0), dinkel)
    }

    @Test
    fun tableShowsTheFileAsSevenColumnRows() {
        File(app.filesDir, "TableActivity.csv").writeText("a;b;c\n1;2;3;4;5;6;7\n")
        val table = AppHost.start(TableActivity::class.java).get().findViewById<RecyclerView>(R.id.recyclerViewTable)
        // Measure and layout make the RecyclerView create the row views that childCount then
        // counts.
        table.measure(0, 0)
        table.layout(0, 0, 1000, 1000)
        val cells = (0 until table.childCount).map { r ->
            (1..7).map { table.getChildAt(r).findViewById<TextView>(app.resources.getIdentifier("textViewCell$it", "id", app.packageName)).text.toString() }
        }
        // Every row gets seven cells, and a shorter line is padded with empty cells.
        assertEquals(listOf(listOf("a", "b", "c", "", "", "", ""), listOf("1", "2", "3", "4", "5", "6", "7")), cells)
    }

    @Test
    fun tableWithoutFileIsEmpty() {
        val table = AppHost.start(TableActivity::class.java).get().findViewById<RecyclerView>(R.id.recyclerViewTable)
        // Without TableActivity.csv, the adapter has no items.
        assertEquals(0, table.adapter!!.itemCount)
    }
}

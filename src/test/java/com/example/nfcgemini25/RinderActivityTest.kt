/*
 * Tests the herd screen, its detail dialog and the animal-welfare check screen against a herd CSV
 * in the app's files folder. Most tests write four known animals through start(), with birth dates
 * set relative to today, so ages and filter results stay the same whenever the tests run. Rows,
 * names and the status line are read from the views, and spinners are changed through select().
 * Dialogs are opened and pressed through AppHost, and the main looper is idled before results are
 * read.
 */
package com.example.nfcgemini25

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RinderActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The name follows the Rinderbestand_ plus 14 digits pattern, so the screen loads this file as
     * its herd.
     */
    private val herdFile get() = File(app.filesDir, "Rinderbestand_20260101000000.csv")

    @Before
    fun setUp() = AppHost.prepare()

    private fun writeHerd(vararg rows: String) = herdFile.writeText(HEADER + "\n" + rows.joinToString("\n") + "\n")

    private fun start(): RinderActivity {
        // Anna is the only animal with T, M and Laktierend values. Ages of 40, 30, 12 and 3 months
        // spread the animals over the age filter and the sort tests.
        writeHerd(
            row("DE0100000001", "Anna", ago(40), "W", "Stall", t = "+", m = "K", lakt = "T"),
            row("DE0100000002", "Bruno", ago(30), "M", "Weide"),
            row("DE0100000003", "Cleo", ago(12), "W", "Jungvieh"),
            row("DE0100000004", "Dora", ago(3), "W", "Weide"),
        )
        return AppHost.start(RinderActivity::class.java).get()
    }

    private fun cells(row: View) = (0 until (row as LinearLayout).childCount).map { (row.getChildAt(it) as TextView).text.toString() }
    private fun rows(activity: Activity) = activity.findViewById<LinearLayout>(R.id.rinderTableRowsContainer).let { c -> (0 until c.childCount).map { cells(c.getChildAt(it)) } }
    /**
     * Column 1 of each row is the animal name.
     */
    private fun names(activity: Activity) = rows(activity).map { it[1] }
    private fun status(activity: Activity) = activity.findViewById<TextView>(R.id.rinderStatusTextView).text.toString()

    private fun select(activity: Activity, spinnerId: Int, label: String) {
        val spinner = activity.findViewById<Spinner>(spinnerId)
        // The position is picked by label, so this throws if the spinner has no such entry. Idling
        // runs the work queued by the selection before the next assertion.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == label })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openDetail(activity: RinderActivity, name: String): AlertDialog {
        val container = activity.findViewById<LinearLayout>(R.id.rinderTableRowsContainer)
        val row = (0 until container.childCount).map { container.getChildAt(it) as LinearLayout }.first { cells(it)[1] == name }
        // The tap goes to the name cell, which is child 1 of the row.
        row.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }


    @Test
    fun seedHerdIsCopiedAndListedWithItsDerivedColumnsCountAndGve() {
        val activity = AppHost.start(RinderActivity::class.java).get()
        // No herd file was written, yet after start exactly one timestamped herd file exists and
        // eight animals are listed.
        assertEquals(1, app.filesDir.listFiles()!!.count { it.name.matches(Regex("Rinderbestand_\\d{14}\\.csv")) })
        val header = activity.findViewById<LinearLayout>(R.id.rinderHeaderRow)
        // The arrow marks Geburt as the default sort, with the newest birth first.
        assertEquals(listOf("KurzNo", "Name", "Geburt ▼", "Alter", "Ort", "Laktierend"), cells(header))
        assertEquals(listOf("3458", "Max", "01.11.26", RinderDateUtils.formatAlter("01.11.2026"), "Stall", ""), rows(activity).first())
        assertTrue(status(activity).startsWith("8 / 8 Tiere · GVE gesamt: "))
    }

    @Test
    fun gveCountsEachAgeBandAndAdultMalesHigher() {
        val activity = start()
        // The four animals' GVE values sum to 3,2, shown with a decimal comma.
        assertEquals("4 / 4 Tiere · GVE gesamt: 3,2", status(activity))
        // Anna, the oldest, sorts last. Her 40 months show as 3J4M, and her Laktierend value T
        // fills the last column.
        assertEquals(listOf("0000", "Anna", RinderDateUtils.formatDateForDisplay(ago(40)), "3J4M", "Stall", "T"), rows(activity).last())
    }

    @Test
    fun searchFiltersRememberedPlaceAndReset() {
        val activity = start()
        // The search ignores case.
        activity.findViewById<EditText>(R.id.rinderSearchEditText).setText("BRU")
        assertEquals(listOf("Bruno"), names(activity))
        activity.findViewById<EditText>(R.id.rinderSearchEditText).setText("")
        select(activity, R.id.rinderSexFilterSpinner, "M")
        assertEquals(listOf("Bruno"), names(activity))
        select(activity, R.id.rinderSexFilterSpinner, "Alle")
        select(activity, R.id.rinderMFilterSpinner, "K")
        assertEquals(listOf("Anna"), names(activity))
        select(activity, R.id.rinderMFilterSpinner, "Alle")
        select(activity, R.id.rinderAgeFilterSpinner, "18 Monate")
        // The 18-month filter keeps Bruno (30) and Anna (40) and drops Cleo (12) and Dora (3).
        assertEquals(listOf("Bruno", "Anna"), names(activity))
        select(activity, R.id.rinderAgeFilterSpinner, "Alle")
        select(activity, R.id.rinderOrtFilterSpinner, "Weide")
        assertEquals(listOf("Dora", "Bruno"), names(activity))

        // A new activity restores the Ort filter from rinder_prefs. Reset sets the stored value
        // back to Alle and shows all four animals.
        val again = AppHost.start(RinderActivity::class.java).get()
        assertEquals("Weide", again.findViewById<Spinner>(R.id.rinderOrtFilterSpinner).selectedItem)
        assertEquals(listOf("Dora", "Bruno"), names(again))
        again.findViewById<Button>(R.id.rinderResetFiltersButton).performClick()
        assertEquals(4, names(again).size)
        assertEquals("Alle", app.getSharedPreferences("rinder_prefs", Context.MODE_PRIVATE).getString("ort_filter", null))
    }

    @Test
    fun tappingAHeadingSortsAndTappingAgainReverses() {
        val activity = start()
        val header = { label: String ->
            val row = activity.findViewById<LinearLayout>(R.id.rinderHeaderRow)
            (0 until row.childCount).map { row.getChildAt(it) as TextView }.first { it.text.startsWith(label) }
        }
        header("Name").performClick()
        assertEquals(listOf("Anna", "Bruno", "Cleo", "Dora"), names(activity))
        header("Name").performClick()
        assertEquals(listOf("Dora", "Cleo", "Bruno", "Anna"), names(activity))
        header("Alter").performClick()
        // Sorting by age puts the youngest first.
        assertEquals(listOf("Dora", "Cleo", "Bruno", "Anna"), names(activity))
    }

    @Test
    fun detailDialogPreviewsValidatesSavesAndDeletes() {
        val activity = start()
        val dialog = openDetail(activity, "Cleo")
        dialog.findViewById<EditText>(R.id.rinderDetailBrunstEditText)!!.setText("01.03.26")
        dialog.findViewById<EditText>(R.id.rinderDetailSprungEditText)!!.setText("01.03.2026")
        // The previews follow the typed dates: eBrunst is 21 days after Brunst, and eKalbung is
        // 287 days after Sprung (01.03.26 to 13.12.26). Both two-digit and four-digit years are
        // read.
        assertEquals("eBrunst: 22.03.26", dialog.findViewById<TextView>(R.id.rinderDetailEbrunstTextView)!!.text.toString())
        assertEquals("eKalbung: 13.12.26", dialog.findViewById<TextView>(R.id.rinderDetailEkalbungTextView)!!.text.toString())

        val fields = mapOf(
            R.id.rinderDetailLetzteKalbungEditText to ("31.13.26" to "Ungültiges Datum bei Letzte Kalbung (TT.MM.JJ oder TT.MM.JJJJ)"),
            R.id.rinderDetailTAutoComplete to ("x" to "T muss leer, + oder - sein."),
            R.id.rinderDetailMAutoComplete to ("k" to "M muss leer oder K sein."),
            R.id.rinderDetailOrtAutoComplete to ("weide" to "Unbekannter Ort."),
            R.id.rinderDetailLaktierendAutoComplete to ("X" to "Laktierend muss leer, M, T, MK oder B sein."),
        )
        // Each case sets one bad value and expects its message while the dialog stays open. It
        // then restores the field, so the next case fails only on its own field.
        for ((id, case) in fields) {
            val field = dialog.findViewById<EditText>(id)!!
            val before = field.text.toString()
            field.setText(case.first)
            AppHost.press(dialog, AlertDialog.BUTTON_POSITIVE)
            assertEquals(case.second, AppHost.dialogMessage())
            assertTrue(dialog.isShowing)
            field.setText(before)
        }
        dialog.findViewById<EditText>(R.id.rinderDetailOrtAutoComplete)!!.setText("Stall")
        // Ort must match its case exactly, but Laktierend mk is accepted and stored as MK.
        dialog.findViewById<EditText>(R.id.rinderDetailLaktierendAutoComplete)!!.setText("mk")
        AppHost.press(dialog, AlertDialog.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
        val saved = herdFile.readLines().first { it.startsWith("DE0100000003") }.split(";")
        // Fields 2 to 5 are Brunst, eBrunst, Sprung and eKalbung, saved with four-digit years.
        // Field 9 is Laktierend and field 11 is Ort, as in HEADER.
        assertEquals(listOf("01.03.2026", "22.03.2026", "01.03.2026", "13.12.2026"), saved.subList(2, 6))
        assertEquals("MK", saved[9])
        assertEquals("Stall", saved[11])

        val again = openDetail(activity, "Bruno")
        // Deleting needs the neutral button and then the positive button of a confirmation dialog.
        // Only after both are the row and the file line gone.
        AppHost.press(again, AlertDialog.BUTTON_NEUTRAL)
        AppHost.press((ShadowDialog.getLatestDialog() as AlertDialog), AlertDialog.BUTTON_POSITIVE)
        assertFalse(again.isShowing)
        assertEquals(listOf("Dora", "Cleo", "Anna"), names(activity))
        assertFalse(herdFile.readText().contains("Bruno"))
    }

    @Test
    fun importMergesNewEarTagsOrShowsTheError() {
        val activity = start()
        activity.findViewById<Button>(R.id.rinderImportButton).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val uri = Uri.parse("content://documents/herde.csv")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(
            (HEADER + "\n" + row("DE0100000002", "Bruno", ago(30), "M", "Stall") + "\n" + row("DE0100000009", "Ida", ago(8), "W", "Stall")).toByteArray()
        ))
        // Bruno's ear tag is already in the herd, so only Ida counts as new, and the list grows
        // from 4 to 5.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(status(activity).endsWith("1 neue Tiere importiert"))
        assertEquals(5, names(activity).size)
        assertTrue(herdFile.readText().contains("DE0100000009 - Ida"))

        val unreadable = Uri.parse("content://documents/kaputt.csv")
        // A stream whose read throws makes the import show the exception message after its prefix.
        shadowOf(app.contentResolver).registerInputStream(unreadable, object : InputStream() {
            override fun read(): Int = throw IOException("nicht lesbar")
        })
        activity.findViewById<Button>(R.id.rinderImportButton).performClick()
        val retry = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(retry.intent, Activity.RESULT_OK, Intent().setData(unreadable))
        assertEquals("Import fehlgeschlagen: nicht lesbar", AppHost.dialogMessage())
    }

    @Test
    fun loadFailureShowsItsErrorAndTheScreenStays() {
        // A directory at the herd file's path makes loading fail. The error appears in a dialog
        // and the table stays empty.
        herdFile.mkdirs()
        val activity = AppHost.start(RinderActivity::class.java).get()
        activity.findViewById<EditText>(R.id.rinderSearchEditText).setText("Anna")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppHost.dialogMessage().startsWith("Laden fehlgeschlagen: "))
        assertEquals(0, rows(activity).size)
    }

    @Test
    fun herdCsvAndTierwohlReportAreOfferedByMail() {
        val activity = start()
        activity.findViewById<Button>(R.id.rinderEmailCsvButton).performClick()
        assertEquals("Keine App zum Senden von E-Mails gefunden.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        AppHost.installMailApp()
        activity.findViewById<Button>(R.id.rinderEmailCsvButton).performClick()
        val csvMail = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The herd CSV goes out through the app's file provider under its own file name.
        assertEquals("content://com.example.nfcgemini25.provider/files/${herdFile.name}", csvMail.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())

        activity.findViewById<Button>(R.id.rinderTwRepButton).performClick()
        AppHost.press((ShadowDialog.getLatestDialog() as AlertDialog), AlertDialog.BUTTON_POSITIVE)
        val reportMail = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val reportUri = reportMail.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString()
        // The report is a new file in the cache folder, named with an eight-digit and a six-digit
        // number.
        assertTrue(reportUri, reportUri.matches(Regex("content://com.example.nfcgemini25.provider/cache/TierwohlReport_\\d{8}_\\d{6}\\.csv")))
    }

    @Test
    fun tierwohlReportIsRefusedForAnEmptyHerd() {
        writeHerd()
        val activity = AppHost.start(RinderActivity::class.java).get()
        activity.findViewById<Button>(R.id.rinderTwRepButton).performClick()
        assertEquals("Keine Tiere für den Bericht vorhanden.", AppHost.dialogMessage())
    }

    @Test
    fun tierwohlFindingsAreSavedAndShownInTheDetails() {
        val activity = start()
        openDetail(activity, "Anna").findViewById<Button>(R.id.rinderDetailTierwohlButton)!!.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        val check = AppHost.start(TierwohlActivity::class.java, request.intent).get()
        assertEquals("Anna", check.findViewById<TextView>(R.id.tierwohlAnimalTitleTextView).text.toString())
        val boxes = check.findViewById<LinearLayout>(R.id.tierwohlCheckboxContainer).let { c -> (0 until c.childCount).map { c.getChildAt(it) as CheckBox } }
        boxes.first { it.text == "Hautpilz" }.isChecked = true
        boxes.first { it.text == "Zu mager" }.isChecked = true
        check.findViewById<Button>(R.id.tierwohlSaveButton).performClick()
        // Findings are saved comma-joined in the last column as Zu mager, Hautpilz, even though
        // Hautpilz was ticked first.
        assertTrue(herdFile.readLines().first { it.startsWith("DE0100000001") }.endsWith(";Zu mager,Hautpilz"))

        // The check screen's result is handed back to the herd screen by hand. The herd screen
        // then reports Gespeichert, and the detail lists the findings joined with a comma and a
        // space.
        shadowOf(activity).receiveResult(request.intent, shadowOf(check).resultCode, shadowOf(check).resultIntent)
        assertTrue(status(activity).endsWith("Gespeichert"))
        val info = openDetail(activity, "Anna").findViewById<TextView>(R.id.rinderDetailInfoTextView)!!.text
        assertTrue(info.endsWith("Tierwohl: Zu mager, Hautpilz"))
    }

    @Test
    fun tierwohlClosesWithoutExtrasAndRefusesAnUnknownEarTag() {
        start()
        // When started without extras, the check screen finishes at once.
        assertTrue(AppHost.start(TierwohlActivity::class.java).get().isFinishing)
        val unknown = Intent(app, TierwohlActivity::class.java)
            .putExtra(TierwohlActivity.EXTRA_OHRMARKE, "DE0999")
            .putExtra(TierwohlActivity.EXTRA_CSV_PATH, herdFile.absolutePath)
        val activity = AppHost.start(TierwohlActivity::class.java, unknown).get()
        assertEquals("Das Tier wurde nicht gefunden.", AppHost.dialogMessage())
        assertFalse(activity.isFinishing)
        // With an unknown ear tag, the screen stays open behind the message until OK is pressed.
        AppHost.press(ShadowDialog.getLatestDialog() as AlertDialog, DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    companion object {
        /**
         * Seventeen columns. The field positions the tests use, such as 9 for Laktierend, 11 for
         * Ort and 16 for Tierwohl, follow from this order.
         */
        const val HEADER = "Ohrmarke / Name;Geburt;Brunst;eBrunst;Sprung;eKalbung;Geschl.;T;Milchkontrolle;Laktierend;" +
            "Letzte Kalbung;Ort;Rasse(n);OM-Mutter;Mname;Zugang / Nachzucht;Tierwohl"

        /**
         * Builds one 17-field line with the ear tag and name joined by " - " in column 0. Brunst,
         * eBrunst, Sprung, eKalbung, Letzte Kalbung and every column after Ort stay empty.
         */
        fun row(tag: String, name: String, geburt: String, sex: String, ort: String, t: String = "", m: String = "", lakt: String = "") =
            "$tag - $name;$geburt;;;;;$sex;$t;$m;$lakt;;$ort;;;;;"

        /** A birth date exactly [months] whole months ago. */
        fun ago(months: Long): String = RinderDateUtils.formatDateStorage(LocalDate.now().minusMonths(months).minusDays(1))
    }
}

/*
 * Drives FahrtenActivity, FahrtenSettingsActivity and FahrtenRatesEditActivity under Robolectric.
 * FakeGeocoder answers reverse lookups for two fixed coordinates, and AppHost supplies the
 * position, app setup and activity starts. Tests press real buttons and read views, the stored
 * running trip and the CSV files in filesDir. Because geocoding calls back on another thread, they
 * wait with AppHost.idleUntil on store state before asserting. The list and editor tests expect
 * trips and rates present on a fresh install, which they never write themselves.
 */
package com.example.nfcgemini25

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeGeocoder::class])
class FahrtenActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Clearing the addresses first keeps one test's lookups from leaking into the next.
     */
    @Before
    fun setUp() {
        AppHost.prepare()
        FakeGeocoder.addresses.clear()
        // Keys round to four decimals, so 47.88, 10.62 becomes "47.8800,10.6200". The second key
        // differs only by 0.018° of latitude.
        FakeGeocoder.addresses[FakeGeocoder.key(47.88, 10.62)] = "Hofweg 1, 87600 Kaufbeuren"
        FakeGeocoder.addresses[FakeGeocoder.key(47.898, 10.62)] = "Nordwiese, 87600 Kaufbeuren"
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun status(activity: Activity) = activity.findViewById<TextView>(R.id.fahrtenStatusTextView).text.toString()
    private fun trips(activity: Activity) = activity.findViewById<LinearLayout>(R.id.fahrtenListContainer)
        .let { c -> (0 until c.childCount).map { c.getChildAt(it) as TextView } }
    /**
     * single() fails when no file or more than one file is named "Fahrten_" plus fourteen digits
     * plus ".csv". Each use therefore also checks that only one trips CSV exists.
     */
    private fun tripsFile() = app.filesDir.listFiles()!!.single { it.name.matches(Regex("Fahrten_\\d{14}\\.csv")) }
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Backdates the start by minutes times 60 000 ms; for example, 90 minutes is 5 400 000 ms.
     */
    private fun startedTrip(minutesAgo: Long) = FahrtenActiveTrip(
        System.currentTimeMillis() - minutesAgo * 60_000, 47.88, 10.62, "Hofweg 1, 87600 Kaufbeuren",
        "Gülle fahren", "Traktor Fendt", "Güllefass", "Agrar"
    )

    @Test
    fun startTakesTheChoicesAndAddressAndKeepsTheTripAcrossRestarts() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        AppHost.standAt(47.88, 10.62)
        val activity = AppHost.start(FahrtenActivity::class.java).get()
        activity.findViewById<EditText>(R.id.fahrtenZweckEditText).setText("Holz holen")
        // Position 1 in the vehicle list is the second vehicle, "Traktor Deutz". For the
        // implement, position 0 is the empty entry, so 1 is "Anhänger". For billing, 2 is "Forst".
        activity.findViewById<Spinner>(R.id.fahrtenFahrzeugSpinner).setSelection(1)
        activity.findViewById<Spinner>(R.id.fahrtenZusatzSpinner).setSelection(1)
        activity.findViewById<Spinner>(R.id.fahrtenAbrechnungSpinner).setSelection(2)
        activity.findViewById<Button>(R.id.fahrtenStartButton).performClick()
        // The trip exists only after the geocode callback has run on the main thread, so the test
        // polls the store.
        AppHost.idleUntil { FahrtenTripStore.load(app) != null }
        val trip = FahrtenTripStore.load(app)!!
        assertEquals(listOf("Hofweg 1, 87600 Kaufbeuren", "Holz holen", "Traktor Deutz", "Anhänger", "Forst"),
            listOf(trip.startAdresse, trip.zweck, trip.fahrzeug, trip.zusatz, trip.abrechnung))
        assertEquals(47.88 to 10.62, trip.startLat to trip.startLon)
        // The elapsed part is expected as 00:00 because the check runs right after the start.
        val running = "Fahrt läuft seit ${FahrtenDateUtils.formatTime(trip.startMillis)} (00:00)\nStart: Hofweg 1, 87600 Kaufbeuren"
        assertEquals(running, status(activity))

        // A second instance has only the store to go on, so matching text and a disabled start
        // button show the trip was restored.
        val restarted = AppHost.start(FahrtenActivity::class.java).get()
        assertEquals(running, status(restarted))
        assertTrue(!restarted.findViewById<Button>(R.id.fahrtenStartButton).isEnabled)
    }

    @Test
    fun endStoresTheTripNewestFirstWithDistanceDurationAndCost() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Saved before the activity starts, so onResume restores it and enables the end button.
        val trip = startedTrip(minutesAgo = 90)
        FahrtenTripStore.save(app, trip)
        AppHost.standAt(47.898, 10.62)
        val activity = AppHost.start(FahrtenActivity::class.java).get()
        activity.findViewById<Button>(R.id.fahrtenEndButton).performClick()
        // The store is cleared only after the CSV append, so its emptiness marks the end as
        // written.
        AppHost.idleUntil { FahrtenTripStore.load(app) == null }
        idle()
        val lines = tripsFile().readLines()
        assertEquals(4, lines.size)
        val stored = lines[1].split(";")
        // Index 2 is skipped because its value depends on the clock at the end press.
        assertEquals(listOf(FahrtenDateUtils.formatDate(trip.startMillis, true), FahrtenDateUtils.formatTime(trip.startMillis)), stored.subList(0, 2))
        // Coordinates are written with six decimals and a point, while distance and duration use a
        // decimal comma. The 0.018° move gives "2,0" km, and the backdated 90 minutes give "90,0".
        assertEquals(listOf("Gülle fahren", "Traktor Fendt", "Güllefass", "Agrar", "Hofweg 1, 87600 Kaufbeuren",
            "Nordwiese, 87600 Kaufbeuren", "47.880000", "10.620000", "47.898000", "10.620000", "2,0", "90,0"), stored.subList(3, 15))
        assertEquals("Keine Fahrt aktiv.", status(activity))
        // 123,00 € for 90 minutes and 61,50 € for 45 minutes in the list test are the same hourly
        // total, 82 €.
        assertTrue(trips(activity)[0].text.endsWith("2,0 km · 90,0 min\nGülle fahren · Traktor Fendt · Güllefass · Agrar\nKosten: 123,00 €"))
    }

    @Test
    fun noPositionOrRefusedPermissionShowsTheErrorAndStoresNothing() {
        // No permission is granted yet, so the press only launches the permission request.
        val activity = AppHost.start(FahrtenActivity::class.java).get()
        activity.findViewById<Button>(R.id.fahrtenStartButton).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Feeding the denial through onRequestPermissionsResult reaches the registered launcher,
        // which shows the error.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Ohne Standortberechtigung kann keine Fahrt erfasst werden.",
            AppHost.dialogMessage())

        // Permission is now granted, but no position was ever simulated, so withLocation finds no
        // fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.findViewById<Button>(R.id.fahrtenStartButton).performClick()
        assertEquals("Keine Position verfügbar. Ist die Ortung eingeschaltet?",
            AppHost.dialogMessage())
        assertNull(FahrtenTripStore.load(app))
    }

    @Test
    fun listFollowsTheDisplayOptionsAliasesAndDeletes() {
        // The controller is kept so pause and resume can run onResume again with the changed
        // options.
        val activity = AppHost.start(FahrtenActivity::class.java)
        // The defaults show a two-digit year, an end date and the destination line.
        assertEquals("02.12.26 07:30 – 02.12.26 08:15\nVon: Hofweg 1, 87600 Kaufbeuren\nNach: Nordwiese, 87600 Kaufbeuren\n" +
            "2,0 km · 45,0 min\nGülle fahren · Traktor Fendt · Güllefass · Agrar\nKosten: 61,50 €", trips(activity.get())[0].text.toString())

        FahrtenSettingsStore.setShowYear(app, true)
        FahrtenSettingsStore.setShowEndDate(app, false)
        FahrtenSettingsStore.setShowDestination(app, false)
        // Resuming reruns reloadTrips, which rereads the display options.
        activity.pause().resume()
        // Only the first three lines are compared, leaving the details and cost out.
        assertEquals("02.12.2026 07:30 – 08:15\nVon: Hofweg 1, 87600 Kaufbeuren\n2,0 km · 45,0 min", trips(activity.get())[0].text.lines().take(3).joinToString("\n"))

        trips(activity.get())[0].performClick()
        // Item 1 is the start-address alias.
        latestDialog().listView.performItemClick(null, 1, 0)
        // Idling lets the alias dialog open after the action dialog handles the click.
        idle()
        aliasField().setText("Hof")
        AppHost.press(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        // Every row, not only the tapped one, must show the alias, since aliases are keyed by
        // address.
        assertTrue(trips(activity.get()).all { it.text.contains("Von: Hof\n") })

        trips(activity.get())[0].performClick()
        latestDialog().listView.performItemClick(null, 1, 0)
        idle()
        assertEquals("Hof", aliasField().text.toString())
        // An empty alias must bring back the plain address.
        aliasField().setText("")
        AppHost.press(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        assertTrue(trips(activity.get())[0].text.contains("Von: Hofweg 1, 87600 Kaufbeuren\n"))

        trips(activity.get())[0].performClick()
        // Item 0 opens the delete confirmation, which the positive button accepts.
        latestDialog().listView.performItemClick(null, 0, 0)
        idle()
        AppHost.press(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(1, trips(activity.get()).size)
        // The row left at index 1 is the older trip, which shows that the tapped newest row was
        // the one removed.
        assertTrue(tripsFile().readLines()[1].startsWith("28.11.2026;13:00"))
    }

    @Test
    fun settingsSwitchesImportWithItsErrorSummaryAndEditor() {
        val settings = AppHost.start(FahrtenSettingsActivity::class.java).get()
        val statusView = settings.findViewById<TextView>(R.id.fahrtenSettingsRatesStatusTextView)
        // The preset rates count three vehicles and three implements.
        assertTrue(statusView.text.endsWith(": 3 Zuggeräte, 3 Zusatzgeräte"))
        // Each click toggles its switch, so the expected true, false, false means the defaults
        // were false, true, true.
        settings.findViewById<SwitchMaterial>(R.id.fahrtenSettingsShowYearSwitch).performClick()
        settings.findViewById<SwitchMaterial>(R.id.fahrtenSettingsShowEndDateSwitch).performClick()
        settings.findViewById<SwitchMaterial>(R.id.fahrtenSettingsShowDestinationSwitch).performClick()
        assertEquals(listOf(true, false, false),
            listOf(FahrtenSettingsStore.showYear(app), FahrtenSettingsStore.showEndDate(app), FahrtenSettingsStore.showDestination(app)))

        val good = Uri.parse("content://documents/saetze.csv")
        // The header and category words differ from the editor's own format, yet the import must
        // accept them, including a price with a comma and a currency sign.
        shadowOf(app.contentResolver).registerInputStream(good, "Fahrzeug;Kategorie;Preis\nUnimog;fahrzeug;60,00 €\n".byteInputStream())
        settings.findViewById<Button>(R.id.fahrtenSettingsImportRatesButton).performClick()
        // The document picker request is captured and answered with the registered URI, as the
        // system would.
        val request = shadowOf(settings).nextStartedActivityForResult
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(good))
        assertEquals("Stundensätze importiert", ShadowToast.getTextOfLatestToast())
        // Passing the status text as the message shows the actual text if the pattern fails.
        assertTrue(statusView.text.toString(), statusView.text.matches(Regex("FahrtenRates_\\d{14}\\.csv: 1 Zuggeräte, 0 Zusatzgeräte")))

        val bad = Uri.parse("content://documents/kaputt.csv")
        // An unknown type and a non-numeric rate leave no valid row, so the import must report
        // failure.
        shadowOf(app.contentResolver).registerInputStream(bad, "Gerät;Typ;Stundensatz\nPflug;Unbekannt;x\n".byteInputStream())
        settings.findViewById<Button>(R.id.fahrtenSettingsImportRatesButton).performClick()
        val retry = shadowOf(settings).nextStartedActivityForResult
        shadowOf(settings).receiveResult(retry.intent, Activity.RESULT_OK, Intent().setData(bad))
        assertEquals("Import fehlgeschlagen: Keine gültigen Stundensätze in der CSV-Datei gefunden.",
            AppHost.dialogMessage())

        settings.findViewById<Button>(R.id.fahrtenSettingsEditRatesButton).performClick()
        // The editor is opened by explicit class, which the component name confirms.
        assertEquals(FahrtenRatesEditActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun ratesEditorHasAFieldPerConfiguredOptionRejectsBadInputAndSaves() {
        // Rotating the device builds the screen anew; each field keeps its own rate.
        val editor = AppHost.start(FahrtenRatesEditActivity::class.java).recreate().get()
        val container = editor.findViewById<LinearLayout>(R.id.fahrtenRatesEditContainer)
        val items = (0 until container.childCount).map { container.getChildAt(it) }
        val names = items.mapNotNull { it.findViewById<TextView>(R.id.fahrtenRateEditNameTextView)?.text?.toString() }
        assertEquals(listOf("Traktor Fendt", "Traktor Deutz", "Pickup", "Anhänger", "Güllefass", "Mähwerk",
            "Mannstunde Agrar", "Mannstunde Forst"), names)
        // Eleven children but eight names means three children carry no name view.
        assertEquals(11, items.size)
        // The first child that holds a value field belongs to the first named rate, which starts
        // at "45,00".
        val first = items.first { it.findViewById<View>(R.id.fahrtenRateEditValueEditText) != null }
            .findViewById<EditText>(R.id.fahrtenRateEditValueEditText)
        assertEquals("45,00", first.text.toString())
        // Non-numeric input must block saving and name the row in the error.
        first.setText("viel")
        editor.findViewById<Button>(R.id.fahrtenRatesEditSaveButton).performClick()
        assertEquals("Ungültiger Stundensatz für Traktor Fendt", AppHost.dialogMessage())
        // A comma decimal is accepted, and it is saved as "50.50" with a point and two decimals.
        first.setText("50,5")
        editor.findViewById<Button>(R.id.fahrtenRatesEditSaveButton).performClick()
        assertTrue(editor.isFinishing)
        val saved = FahrtenRatesRepository.loadRates(app).second!!.readLines()
        assertEquals(listOf("Gerät;Typ;Stundensatz", "Traktor Fendt;Zuggerät;50.50"), saved.take(2))
        // Nine lines are one header plus the eight rates shown.
        assertEquals(9, saved.size)
    }

    /**
     * Collects the view and all its descendants depth first, parent before children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * single() fails unless the dialog holds exactly one EditText, so it also checks that the
     * alias dialog has only one input field.
     */
    private fun aliasField() = views(latestDialog().window!!.decorView).filterIsInstance<EditText>().single()
}

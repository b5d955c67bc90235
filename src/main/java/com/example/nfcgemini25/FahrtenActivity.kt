/*
 * Runs a trip log with a start press and an end press. Start reads the current position,
 * reverse-geocodes it and saves the running trip through FahrtenTripStore. End geocodes the end
 * position, builds one FahrtenRow with distance and duration, and appends it to the trips CSV.
 * Both presses go through withLocation, which asks for fine location first and then repeats the
 * press. onResume reloads the rates, spinner choices and stored trip, so a running trip survives
 * leaving the screen, and a one-second ticker refreshes the status. reloadTrips rebuilds the list
 * from the CSV, and each row opens delete and alias actions.
 */
package com.example.nfcgemini25

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File

/**
 * Fahrtenbuch: startet und beendet eine Fahrt mit Position und Adresse und listet die
 * gespeicherten Fahrten mit ihren Kosten aus den Stundensätzen.
 */
class FahrtenActivity : AppCompatActivity() {

    private lateinit var zweckEditText: EditText
    private lateinit var fahrzeugSpinner: Spinner
    private lateinit var zusatzSpinner: Spinner
    private lateinit var abrechnungSpinner: Spinner
    private lateinit var startButton: Button
    private lateinit var endButton: Button
    private lateinit var statusTextView: TextView
    private lateinit var listContainer: LinearLayout

    /**
     * The running trip, or null when none runs. It follows FahrtenTripStore: startTrip saves to
     * the store before setting it, and endTrip clears the store before nulling it. showActiveTrip
     * uses it to enable exactly one of the two buttons.
     */
    private var activeTrip: FahrtenActiveTrip? = null
    /**
     * Loaded in onResume and used by reloadTrips to price each row. A trip whose vehicle or
     * implement has no rate here may get no cost line.
     */
    private var rates: List<FahrtenRateRow> = emptyList()
    /**
     * The trips CSV as the repository last returned it. It stays null until reloadTrips, an append
     * or a delete sets it; tripsFile falls back to ensureCsvFile while it is null.
     */
    private var csvFile: File? = null

    /** Waits for the location permission, then runs what asked for it. */
    private var afterPermission: (() -> Unit)? = null
    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity is started.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val action = afterPermission
        // Cleared before running, so a later permission result can never replay an older press.
        afterPermission = null
        // On denial the pending press is dropped and nothing is recorded; only the error dialog
        // remains.
        if (granted) action?.invoke() else showError(getString(R.string.fahrten_permission_denied))
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Redraws the status and rescheduling itself every 1000 ms while a trip is active. With
     * activeTrip null it draws the idle text once and stops, so the ticker ends by itself after
     * endTrip.
     */
    private val elapsedTicker = object : Runnable {
        override fun run() {
            showActiveTrip()
            if (activeTrip != null) handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fahrten)

        zweckEditText = findViewById(R.id.fahrtenZweckEditText)
        fahrzeugSpinner = findViewById(R.id.fahrtenFahrzeugSpinner)
        zusatzSpinner = findViewById(R.id.fahrtenZusatzSpinner)
        abrechnungSpinner = findViewById(R.id.fahrtenAbrechnungSpinner)
        startButton = findViewById(R.id.fahrtenStartButton)
        endButton = findViewById(R.id.fahrtenEndButton)
        statusTextView = findViewById(R.id.fahrtenStatusTextView)
        listContainer = findViewById(R.id.fahrtenListContainer)

        // The position is looked up at press time, and the action runs only once a fix exists.
        startButton.setOnClickListener { withLocation { location -> startTrip(location) } }
        endButton.setOnClickListener { withLocation { location -> endTrip(location) } }
        findViewById<Button>(R.id.fahrtenSettingsButton).setOnClickListener {
            startActivity(Intent(this, FahrtenSettingsActivity::class.java))
        }
    }

    /**
     * Rates, display options and aliases may have changed in the settings, and a running trip is
     * restored from the store.
     */
    override fun onResume() {
        super.onResume()
        // loadRates returns a pair. Only its first part, the rate list, is used here; the second
        // part is a file.
        rates = FahrtenRatesRepository.loadRates(this).first
        fahrzeugSpinner.adapter = choices(FahrtenRatesRepository.zuggeraetNames(rates))
        // The leading empty entry stands for no implement. Selecting it stores an empty string,
        // which the row text and cost line then skip.
        zusatzSpinner.adapter = choices(listOf("") + FahrtenRatesRepository.zusatzgeraetNames(rates))
        // Index 0 is no billing type, 1 is Agrar and 2 is Forst; the spinner position maps
        // straight to the stored text.
        abrechnungSpinner.adapter = choices(listOf("", "Agrar", "Forst"))
        activeTrip = FahrtenTripStore.load(this)
        // Runs after the trip is loaded, so the buttons and status match a restored trip at once.
        restartTicker()
        reloadTrips()
    }

    override fun onPause() {
        super.onPause()
        // Stops the per-second redraw while hidden; onResume starts it again through
        // restartTicker.
        handler.removeCallbacks(elapsedTicker)
    }

    private fun restartTicker() {
        // Removing pending runs first keeps a single chain, which would otherwise redraw several
        // times a second after each start.
        handler.removeCallbacks(elapsedTicker)
        elapsedTicker.run()
    }

    private fun choices(values: List<String>): ArrayAdapter<String> =
        ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, values)

    /**
     * Passes the action the newest last-known fix of the enabled providers. No new fix is
     * requested, so with no cached position an error is shown and the action never runs.
     */
    private fun withLocation(action: (Location) -> Unit) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The retry goes through withLocation rather than the action, so the position is still
            // looked up after the grant.
            afterPermission = { withLocation(action) }
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            return
        }
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // The freshest fix of the enabled providers.
        val location = locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
        if (location == null) {
            showError(getString(R.string.fahrten_no_location))
            return
        }
        action(location)
    }

    private fun startTrip(location: Location) {
        // Start time and form values are read before the asynchronous geocode, so edits made while
        // it runs do not reach the trip. Until the callback runs, no trip exists and the start
        // button stays enabled.
        val startMillis = System.currentTimeMillis()
        val zweck = zweckEditText.text.toString().trim()
        val fahrzeug = fahrzeugSpinner.selectedItem?.toString().orEmpty()
        val zusatz = zusatzSpinner.selectedItem?.toString().orEmpty()
        val abrechnung = abrechnungSpinner.selectedItem?.toString().orEmpty()
        GeocodingHelper.reverseGeocode(this, location) { address ->
            runOnUiThread {
                val trip = FahrtenActiveTrip(
                    startMillis, location.latitude, location.longitude, address,
                    zweck, fahrzeug, zusatz, abrechnung
                )
                // Persisted before activeTrip is set, so a restart while a trip runs restores it
                // in onResume.
                FahrtenTripStore.save(this, trip)
                activeTrip = trip
                restartTicker()
            }
        }
    }

    private fun endTrip(location: Location) {
        // Returns at once when no trip runs. The end time is taken before geocoding, so lookup
        // delay does not lengthen the trip.
        val trip = activeTrip ?: return
        val endMillis = System.currentTimeMillis()
        GeocodingHelper.reverseGeocode(this, location) { address ->
            runOnUiThread {
                val distance = FloatArray(1)
                // Writes the straight-line distance in metres into index 0, not a driven route.
                // For example, 47.88 to 47.898 latitude at equal longitude is 0.018°, about 2.0
                // km, which is shown as "2,0".
                Location.distanceBetween(trip.startLat, trip.startLon, location.latitude, location.longitude, distance)
                val row = FahrtenRow(
                    datum = FahrtenDateUtils.formatDate(trip.startMillis, showYear = true),
                    startzeit = FahrtenDateUtils.formatTime(trip.startMillis),
                    endzeit = FahrtenDateUtils.formatTime(endMillis),
                    startAdresse = trip.startAdresse,
                    endAdresse = address,
                    startLat = FahrtenDateUtils.formatCoordinate(trip.startLat),
                    startLon = FahrtenDateUtils.formatCoordinate(trip.startLon),
                    endLat = FahrtenDateUtils.formatCoordinate(location.latitude),
                    endLon = FahrtenDateUtils.formatCoordinate(location.longitude),
                    distanzKm = FahrtenDateUtils.formatDistanceKm(distance[0].toDouble()),
                    dauerMin = FahrtenDateUtils.formatDurationMinutes(trip.startMillis, endMillis),
                    zweck = trip.zweck,
                    fahrzeug = trip.fahrzeug,
                    zusatz = trip.zusatz,
                    abrechnung = trip.abrechnung
                )
                // The stored trip is cleared only after the append returns. If appending throws,
                // the trip stays active with an error shown, and end can be pressed again.
                try {
                    csvFile = FahrtenCsvRepository.appendTrip(this, tripsFile(), row)
                    FahrtenTripStore.clear(this)
                    activeTrip = null
                    showActiveTrip()
                    reloadTrips()
                    Toast.makeText(this, R.string.fahrten_trip_saved, Toast.LENGTH_SHORT).show()
                } catch (exc: Exception) {
                    showError(exc.localizedMessage ?: exc.message.orEmpty())
                }
            }
        }
    }

    private fun showActiveTrip() {
        val trip = activeTrip
        // Exactly one button is enabled, so only one trip can run at a time.
        startButton.isEnabled = trip == null
        endButton.isEnabled = trip != null
        statusTextView.text = if (trip == null) {
            getString(R.string.fahrten_no_active)
        } else {
            getString(
                R.string.fahrten_running,
                FahrtenDateUtils.formatTime(trip.startMillis),
                FahrtenDateUtils.formatElapsed(System.currentTimeMillis() - trip.startMillis),
                FahrtenAddressAliasStore.displayAddress(this, trip.startAdresse)
            )
        }
    }

    private fun tripsFile(): File = csvFile ?: FahrtenCsvRepository.ensureCsvFile(this)

    /**
     * Passes the cached file and keeps the one returned, so later appends and deletes write to the
     * file that was listed.
     */
    private fun reloadTrips() {
        val (trips, file) = FahrtenCsvRepository.loadTrips(this, csvFile)
        csvFile = file
        val showYear = FahrtenSettingsStore.showYear(this)
        val showEndDate = FahrtenSettingsStore.showEndDate(this)
        val showDestination = FahrtenSettingsStore.showDestination(this)
        listContainer.removeAllViews()
        for (trip in trips) {
            val lines = mutableListOf<String>()
            // With showEndDate, the end time is prefixed by a date derived from the stored date
            // and both times. Without it, the end is the time alone.
            val endzeit = if (showEndDate) {
                FahrtenDateUtils.formatStoredDate(
                    FahrtenDateUtils.computeEndDateStorage(trip.datum, trip.startzeit, trip.endzeit), showYear
                ) + " " + trip.endzeit
            } else {
                trip.endzeit
            }
            lines.add(
                getString(
                    R.string.fahrten_row_time,
                    FahrtenDateUtils.formatStoredDate(trip.datum, showYear), trip.startzeit, endzeit
                )
            )
            lines.add(getString(R.string.fahrten_row_from, FahrtenAddressAliasStore.displayAddress(this, trip.startAdresse)))
            if (showDestination) {
                lines.add(getString(R.string.fahrten_row_to, FahrtenAddressAliasStore.displayAddress(this, trip.endAdresse)))
            }
            lines.add(getString(R.string.fahrten_row_distance, trip.distanzKm, trip.dauerMin))
            // Blank purpose, implement or billing parts are dropped before joining. A trip with
            // only a vehicle therefore shows it with no separators.
            lines.add(
                listOf(trip.zweck, trip.fahrzeug, trip.zusatz, trip.abrechnung)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
            )
            // A cost line is added only when computeTripCost returns a result with a total;
            // otherwise the row has no cost.
            FahrtenRatesRepository.computeTripCost(rates, trip.fahrzeug, trip.zusatz, trip.dauerMin, trip.abrechnung)
                ?.gesamt
                ?.let { lines.add(getString(R.string.fahrten_row_cost, FahrtenRatesRepository.formatMoney(it))) }

            val rowView = TextView(this).apply {
                // Blank lines, such as a detail line with all parts empty, are dropped before
                // joining.
                text = TextUtils.join("\n", lines.filter { it.isNotBlank() })
                setPadding(8, 12, 8, 12)
                // Each row captures its own FahrtenRow, so delete and alias actions act on the
                // tapped trip.
                setOnClickListener { showTripActions(trip) }
            }
            listContainer.addView(rowView)
        }
    }

    private fun showTripActions(trip: FahrtenRow) {
        // The dialog index picks the action, so this order must match the when below: 0 deletes, 1
        // edits the start-address alias, and any other index edits the end-address alias.
        val actions = arrayOf(
            getString(R.string.fahrten_delete),
            getString(R.string.fahrten_alias_start),
            getString(R.string.fahrten_alias_end)
        )
        MaterialAlertDialogBuilder(this)
            .setItems(actions) { _, which ->
                when (which) {
                    0 -> confirmDeleteTrip(trip)
                    1 -> editAlias(trip.startAdresse)
                    else -> editAlias(trip.endAdresse)
                }
            }
            .show()
    }

    private fun confirmDeleteTrip(trip: FahrtenRow) {
        // On confirm, the trip is deleted from the current file. The file deleteTrip returns
        // becomes csvFile, and the list is rebuilt from it.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.fahrten_delete)
            .setMessage(R.string.fahrten_delete_confirm)
            .setPositiveButton(R.string.rinder_delete) { _, _ ->
                csvFile = FahrtenCsvRepository.deleteTrip(this, tripsFile(), trip)
                reloadTrips()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun editAlias(address: String) {
        val aliasField = EditText(this).apply {
            // Prefilled with the stored alias, or empty when the address has none.
            setText(FahrtenAddressAliasStore.getAlias(this@FahrtenActivity, address).orEmpty())
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(address)
            .setView(aliasField)
            .setPositiveButton(R.string.rinder_save) { _, _ ->
                // An empty alias removes the entry.
                FahrtenAddressAliasStore.setAlias(this, address, aliasField.text.toString())
                // Aliases are stored per address, so the rebuild shows the new name on every row
                // sharing that address.
                reloadTrips()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showError(message: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.fahrten_error_title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}

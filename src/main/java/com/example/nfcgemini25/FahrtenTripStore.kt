/*
 * Persists a single trip in progress in a private SharedPreferences file, so it outlives the
 * process. save writes every field plus an active flag, and each save overwrites the previous
 * trip. load rebuilds a FahrtenActiveTrip only while that flag is set and the start data is valid.
 * clear wipes the whole file, including the flag.
 */
package com.example.nfcgemini25

import android.content.Context

object FahrtenTripStore {
    private const val PREFS_NAME = "fahrten_trip_prefs"
    private const val KEY_ACTIVE = "active"
    private const val KEY_START_MILLIS = "start_millis"
    private const val KEY_START_LAT = "start_lat"
    private const val KEY_START_LON = "start_lon"
    private const val KEY_START_ADRESSE = "start_adresse"
    private const val KEY_ZWECK = "zweck"
    private const val KEY_FAHRZEUG = "fahrzeug"
    private const val KEY_ZUSATZ = "zusatz"
    private const val KEY_ABRECHNUNG = "abrechnung"

    fun save(context: Context, trip: FahrtenActiveTrip) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean(KEY_ACTIVE, true)
            .putLong(KEY_START_MILLIS, trip.startMillis)
            .putString(KEY_START_LAT, trip.startLat.toString())
            .putString(KEY_START_LON, trip.startLon.toString())
            .putString(KEY_START_ADRESSE, trip.startAdresse)
            .putString(KEY_ZWECK, trip.zweck)
            .putString(KEY_FAHRZEUG, trip.fahrzeug)
            .putString(KEY_ZUSATZ, trip.zusatz)
            .putString(KEY_ABRECHNUNG, trip.abrechnung)
            .apply()
    }

    fun load(context: Context): FahrtenActiveTrip? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing or false active flag means there is no trip, even if other keys remain.
        if (!prefs.getBoolean(KEY_ACTIVE, false)) {
            return null
        }
        val startMillis = prefs.getLong(KEY_START_MILLIS, 0L)
        val startLat = prefs.getString(KEY_START_LAT, null)?.toDoubleOrNull()
        val startLon = prefs.getString(KEY_START_LON, null)?.toDoubleOrNull()
        // A start time of zero or less, or a coordinate that is missing or not a number, rejects
        // the whole trip with null, while the stored keys stay in place.
        if (startMillis <= 0L || startLat == null || startLon == null) {
            return null
        }
        // Text fields fall back to empty strings when absent.
        return FahrtenActiveTrip(
            startMillis = startMillis,
            startLat = startLat,
            startLon = startLon,
            startAdresse = prefs.getString(KEY_START_ADRESSE, "") ?: "",
            zweck = prefs.getString(KEY_ZWECK, "") ?: "",
            fahrzeug = prefs.getString(KEY_FAHRZEUG, "") ?: "",
            zusatz = prefs.getString(KEY_ZUSATZ, "") ?: "",
            abrechnung = prefs.getString(KEY_ABRECHNUNG, "") ?: ""
        )
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }
}

/*
 * Keeps three trip display flags in a private SharedPreferences file. The year flag defaults to
 * off. The end-date and destination flags default to on, and until their own key is written, both
 * fall back to the older show_trip_end key. Setters write with apply and only touch their own key.
 */
package com.example.nfcgemini25

import android.content.Context

// Persistiert die Fahrten-Anzeigeoptionen (Jahr, Enddatum, Ziel).
object FahrtenSettingsStore {
    private const val PREFS_NAME = "fahrten_settings_prefs"
    private const val KEY_SHOW_YEAR = "show_year"
    private const val KEY_SHOW_END_DATE = "show_end_date"
    private const val KEY_SHOW_DESTINATION = "show_destination"
    /**
     * This key is only read as a fallback, and nothing in this object writes or removes it.
     */
    private const val KEY_SHOW_TRIP_END_LEGACY = "show_trip_end"

    /**
     * A missing key means off, unlike the other two flags.
     */
    fun showYear(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_SHOW_YEAR, false)

    fun setShowYear(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SHOW_YEAR, value)
            .apply()
    }

    // Ohne eigenen Wert gilt der alte gemeinsame Schlüssel.
    fun showEndDate(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).let { prefs ->
            if (prefs.contains(KEY_SHOW_END_DATE)) {
                // With only show_trip_end=false stored, the else branch returns false. Once
                // setShowEndDate(true) runs, this branch returns true, while showDestination still
                // returns false.
                prefs.getBoolean(KEY_SHOW_END_DATE, true)
            } else {
                prefs.getBoolean(KEY_SHOW_TRIP_END_LEGACY, true)
            }
        }

    fun setShowEndDate(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SHOW_END_DATE, value)
            .apply()
    }

    // Ohne eigenen Wert gilt der alte gemeinsame Schlüssel.
    fun showDestination(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).let { prefs ->
            if (prefs.contains(KEY_SHOW_DESTINATION)) {
                prefs.getBoolean(KEY_SHOW_DESTINATION, true)
            } else {
                prefs.getBoolean(KEY_SHOW_TRIP_END_LEGACY, true)
            }
        }

    fun setShowDestination(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SHOW_DESTINATION, value)
            .apply()
    }
}

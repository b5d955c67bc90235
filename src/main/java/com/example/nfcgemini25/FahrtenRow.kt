/*
 * Holds one trip entirely as text, from date and times through addresses, coordinates, distance,
 * duration and billing fields.
 */
package com.example.nfcgemini25

data class FahrtenRow(
    val datum: String,
    val startzeit: String,
    val endzeit: String,
    val startAdresse: String,
    val endAdresse: String,
    val startLat: String,
    val startLon: String,
    val endLat: String,
    val endLon: String,
    val distanzKm: String,
    val dauerMin: String,
    val zweck: String,
    val fahrzeug: String,
    val zusatz: String,
    val abrechnung: String,
) {
    /**
     * A trip counts as the same when date, both times and all four coordinates match as exact
     * strings, so "8.1" and "8.10" differ; the other fields are ignored.
     */
    fun isSameTrip(other: FahrtenRow): Boolean =
        datum == other.datum &&
            startzeit == other.startzeit &&
            endzeit == other.endzeit &&
            startLat == other.startLat &&
            startLon == other.startLon &&
            endLat == other.endLat &&
            endLon == other.endLon
}

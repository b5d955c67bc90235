/*
 * Holds the start time, position, address and trip details of a trip in progress.
 */
package com.example.nfcgemini25

data class FahrtenActiveTrip(
    val startMillis: Long,
    val startLat: Double,
    val startLon: Double,
    val startAdresse: String,
    val zweck: String,
    val fahrzeug: String,
    val zusatz: String,
    val abrechnung: String
)

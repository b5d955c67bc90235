/*
 * Immutable value holder for one rate row: geraet, typ and a Double stundenpreis.
 */
package com.example.nfcgemini25

data class FahrtenRateRow(
    val geraet: String,
    val typ: FahrtenRateTyp,
    val stundenpreis: Double
)

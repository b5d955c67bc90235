/*
 * Holds one product's sack counts and kilogram figures for display.
 */
package com.example.nfcgemini25

data class MengenflussDisplayRow(
    val produkt: String,
    val basisSaecke: Int,
    val abgebuchtSaecke: Int,
    val aktuellSaecke: Int,
    val kgProSack: Double,
    val gesamtKg: Double,
)

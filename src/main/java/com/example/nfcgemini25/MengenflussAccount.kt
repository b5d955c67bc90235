package com.example.nfcgemini25

/**
 * Stock account of one product: the counted sacks and the weight of one sack.
 */
data class MengenflussAccount(
    val produkt: String,
    var basisSaecke: Int,
    var kgProSack: Double,
) {
    fun gesamtKg(saecke: Int): Double = saecke * kgProSack
}

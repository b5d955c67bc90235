/*
 * Sums three optional prices into gesamt, which is null only if all three are null; otherwise
 * nulls count as 0.0, so 12.5, null and 30.0 give 42.5.
 */
package com.example.nfcgemini25

data class FahrtenTripCost(
    val zuggeraetPreis: Double?,
    val zusatzgeraetPreis: Double?,
    val mannstundePreis: Double?
) {
    val gesamt: Double? = if (zuggeraetPreis == null && zusatzgeraetPreis == null && mannstundePreis == null) {
        null
    } else {
        (zuggeraetPreis ?: 0.0) + (zusatzgeraetPreis ?: 0.0) + (mannstundePreis ?: 0.0)
    }
}

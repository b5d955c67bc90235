/*
 * Holds one table column's id, heading text and width in dp.
 */
package com.example.nfcgemini25

data class RinderColumnDef(val id: String, val heading: String, val widthDp: Int)

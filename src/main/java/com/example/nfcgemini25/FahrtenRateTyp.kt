/*
 * Three rate categories used to group rate rows into sections.
 */
package com.example.nfcgemini25

enum class FahrtenRateTyp {
    ZUGGERAET,
    ZUSATZGERAET,
    MANNSTUNDE
}

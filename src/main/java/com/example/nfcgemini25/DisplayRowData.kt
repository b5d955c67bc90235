package com.example.nfcgemini25

// Datenklasse
data class DisplayRowData(
        val cells: List<String> // Eine Liste von Strings für die Spalten
)

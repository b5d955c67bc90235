package com.example.nfcgemini25

/**
 * Merkmale zur Tierwohl-Kontrolle bei Rindern.
 * Die ausgewählten Merkmale werden als Text mit „,“ getrennt gespeichert.
 */
object RinderTierwohl {

    /** Feste Reihenfolge der Merkmale. */
    val issues: List<String> = listOf(
        "Zu mager",
        "Zu Fett",
        "Verschmutzung",
        "Haarlose Stellen",
        "Schwellungen",
        "Verletzungen",
        "Hautpilz",
        "Klauen zu lang",
        "Tier lahmt",
        "Kot dünnfl."
    )

    /** Trennzeichen für den gespeicherten Text-Modus. */
    private const val STORAGE_SEPARATOR = ","

    /** Wandelt eine Auswahl in den gespeicherten Textwert um (feste Merkmal-Reihenfolge). */
    fun encode(selected: Collection<String>): String =
        issues.filter { selected.contains(it) }.joinToString(STORAGE_SEPARATOR)

    /** Wandelt den gespeicherten Wert zurück in eine Auswahl. */
    fun decode(storage: String): Set<String> {
        // A blank value returns an empty set straight away, because splitting an empty string
        // would still yield one empty entry.
        if (storage.isBlank()) return emptySet()
        val known = issues.toSet()
        // Spaces around entries are trimmed, unknown names are dropped and duplicates collapse.
        // Example: "Hautpilz, Foo,Hautpilz" gives {"Hautpilz"}.
        return storage.split(STORAGE_SEPARATOR)
            .map { it.trim() }
            .filter { it in known }
            .toSet()
    }
}

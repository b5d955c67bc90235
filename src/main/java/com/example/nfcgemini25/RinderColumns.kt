/*
 * Holds the column definitions for the cattle table and the detail view, each with an id, a German
 * header and a number. The table's column list is derived by filtering out the detail-only ids,
 * keeping the order of the full list. As a result, the table shows kurzno, name, geburt, alter,
 * ort and laktierend, while every other column appears only in the detail view.
 */
package com.example.nfcgemini25

/** Spaltendefinitionen für Tabelle und Detailansicht. */
internal object RinderColumns {
    /** Nur in der Detailansicht, nicht in der Tabelle. */
    val detailOnlyIds = setOf(
        "ohrmarke", "brunst", "ebrunst", "sprung", "ekalbung", "letzteKalbung", "geschlecht", "t", "m",
        "rasse", "mutter", "zugang",
    )

    /**
     * The order of this list fixes the column order in both views, because tableColumns filters it
     * without re-sorting.
     */
    val all = listOf(
        RinderColumnDef("ohrmarke", "Ohrmarke", 105),
        RinderColumnDef("kurzno", "KurzNo", 52),
        RinderColumnDef("name", "Name", 100),
        RinderColumnDef("geburt", "Geburt", 72),
        RinderColumnDef("alter", "Alter", 68),
        RinderColumnDef("ort", "Ort", 72),
        RinderColumnDef("laktierend", "Laktierend", 44),
        RinderColumnDef("brunst", "Brunst", 72),
        RinderColumnDef("ebrunst", "eBrunst", 72),
        RinderColumnDef("sprung", "Sprung", 72),
        RinderColumnDef("ekalbung", "eKalbung", 72),
        RinderColumnDef("geschlecht", "Geschl.", 38),
        RinderColumnDef("t", "T", 28),
        RinderColumnDef("m", "Milchkontrolle", 88),
        RinderColumnDef("rasse", "Rasse(n)", 60),
        RinderColumnDef("mutter", "OM-Mutter", 105),
        RinderColumnDef("zugang", "Zugang / Nachzucht", 115),
    )

    /**
     * These are the ids whose values are dates; letzteKalbung is included here even though the
     * list above has no column for it.
     */
    val dateSortColumns = setOf(
        "geburt", "brunst", "ebrunst", "sprung", "ekalbung", "letzteKalbung",
    )

    /** Spalten, die in der Tabelle angezeigt werden. */
    val tableColumns: List<RinderColumnDef> = all.filter { it.id !in detailOnlyIds }
}

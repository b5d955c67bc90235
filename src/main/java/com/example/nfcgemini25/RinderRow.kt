/*
 * Holds one animal's record as strings, and brunst, sprung and the other var fields can be edited
 * in place. The computed values are getters that call RinderDateUtils on every read. Editing
 * brunst or sprung therefore changes ebrunst and ekalbung at once, and alter follows the current
 * date.
 */
package com.example.nfcgemini25

data class RinderRow(
    val ohrmarke: String,
    val name: String,
    val geburt: String,
    var brunst: String,
    var sprung: String,
    val geschlecht: String,
    var t: String,
    var m: String,
    var laktierend: String,
    var letzteKalbung: String,
    var ort: String,
    val rasse: String,
    val mutter: String,
    val mname: String,
    val zugang: String,
    var tierwohl: String
) {
    val kurzno: String
        get() = RinderDateUtils.kurznoFromOhrmarke(ohrmarke)

    val alter: String
        get() = RinderDateUtils.formatAlter(geburt)

    val ebrunst: String
        get() = RinderDateUtils.computeEbrunst(brunst)

    val ekalbung: String
        get() = RinderDateUtils.computeEkalbung(sprung)

    /**
     * Joined with spaces and lowercased for case-insensitive matching. Stored dates appear as
     * entered, while computed dates appear in display form.
     */
    fun searchableText(): String {
        return listOf(
            ohrmarke, kurzno, name, geburt, alter, brunst, ebrunst, sprung, ekalbung,
            geschlecht, t, m, laktierend, letzteKalbung, ort, rasse, mutter, mname, zugang, tierwohl
        ).joinToString(" ").lowercase()
    }

    /**
     * Stored dates are shown with two-digit years when readable and otherwise as entered; an
     * unknown column id gives an empty string.
     */
    fun valueForColumn(columnId: String): String {
        return when (columnId) {
            "ohrmarke" -> ohrmarke
            "name" -> name
            "kurzno" -> kurzno
            "geburt" -> RinderDateUtils.formatDateForDisplay(geburt)
            "alter" -> alter
            "brunst" -> RinderDateUtils.formatDateForDisplay(brunst)
            "ebrunst" -> ebrunst
            "sprung" -> RinderDateUtils.formatDateForDisplay(sprung)
            "ekalbung" -> ekalbung
            "geschlecht" -> geschlecht
            "t" -> t
            "m" -> m
            "laktierend" -> laktierend
            "letzteKalbung" -> RinderDateUtils.formatDateForDisplay(letzteKalbung)
            "ort" -> ort
            "rasse" -> rasse
            "mutter" -> mutter
            "mname" -> mname
            "zugang" -> RinderDateUtils.formatDateForDisplay(zugang)
            else -> ""
        }
    }
}

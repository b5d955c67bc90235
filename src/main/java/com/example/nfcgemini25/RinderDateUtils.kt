/*
 * Parses, formats and derives the date and code fields of cattle rows, which are kept as plain
 * strings. Dates are stored as dd.MM.yyyy and shown as dd.MM.yy. Every date helper goes through
 * parseDate, which accepts either form, so unreadable text is either passed through unchanged or
 * turned into an empty string. Derived dates add a fixed number of days, and the normalize helpers
 * reduce free text to a few allowed codes.
 */
package com.example.nfcgemini25

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

object RinderDateUtils {
    const val EBRUNST_TAGE = 21
    const val TRAGEZEIT_TAGE = 287

    val dateColumnIds = setOf("geburt", "brunst", "ebrunst", "sprung", "ekalbung")

    private val DATE_FORMAT_STORAGE = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    private val DATE_FORMAT_DISPLAY = DateTimeFormatter.ofPattern("dd.MM.yy")
    /**
     * Order matters: the four-digit storage pattern is tried first. A two-digit year only matches
     * the display pattern, which places it in 2000 to 2099.
     */
    private val DATE_FORMATS = listOf(DATE_FORMAT_STORAGE, DATE_FORMAT_DISPLAY)

    /**
     * Null input, blank input and text matching neither pattern all give null instead of throwing.
     */
    fun parseDate(text: String?): LocalDate? {
        val normalized = text?.trim().orEmpty()
        if (normalized.isEmpty()) return null
        for (format in DATE_FORMATS) {
            try {
                return LocalDate.parse(normalized, format)
            } catch (e: DateTimeParseException) {
                // try the next format
            }
        }
        return null
    }

    fun formatDateStorage(value: LocalDate): String = value.format(DATE_FORMAT_STORAGE)

    fun formatDateDisplay(value: LocalDate): String = value.format(DATE_FORMAT_DISPLAY)

    /**
     * Blank input gives an empty string, and text that is not a date is returned as entered, so
     * nothing disappears from the view.
     */
    fun formatDateForDisplay(text: String): String {
        if (text.isBlank()) return ""
        val date = parseDate(text) ?: return text
        return formatDateDisplay(date)
    }

    /**
     * Rewrites any readable date in the four-digit form; unreadable text is kept, trimmed, instead
     * of being rejected.
     */
    fun normalizeDateForStorage(text: String): String {
        val normalized = text.trim()
        if (normalized.isEmpty()) return ""
        val date = parseDate(normalized) ?: return normalized
        return formatDateStorage(date)
    }

    /**
     * Adds EBRUNST_TAGE days, so a brunst on the 1st of a 31-day month gives the 22nd; an
     * unreadable input gives an empty string. The Storage variants differ only in producing
     * four-digit years.
     */
    fun computeEbrunst(brunstText: String): String {
        val date = parseDate(brunstText) ?: return ""
        return formatDateDisplay(date.plusDays(EBRUNST_TAGE.toLong()))
    }

    fun computeEkalbung(sprungText: String): String {
        val date = parseDate(sprungText) ?: return ""
        return formatDateDisplay(date.plusDays(TRAGEZEIT_TAGE.toLong()))
    }

    fun computeEbrunstStorage(brunstText: String): String {
        val date = parseDate(brunstText) ?: return ""
        return formatDateStorage(date.plusDays(EBRUNST_TAGE.toLong()))
    }

    fun computeEkalbungStorage(sprungText: String): String {
        val date = parseDate(sprungText) ?: return ""
        return formatDateStorage(date.plusDays(TRAGEZEIT_TAGE.toLong()))
    }

    // Short number: characters 5 to 8 of the ear tag
    fun kurznoFromOhrmarke(ohrmarke: String): String {
        // Tags shorter than eight characters give an empty string instead of throwing.
        if (ohrmarke.length < 8) return ""
        return ohrmarke.substring(4, 8)
    }

    /**
     * Splits only at the first " - ", so "A - B - C" gives ("A", "B - C"); without a separator the
     * second part is empty. This undoes ohrmarkeName.
     */
    fun splitOhrmarkeName(text: String): Pair<String, String> {
        val parts = text.split(" - ", limit = 2)
        if (parts.size < 2) return text.trim() to ""
        return parts[0].trim() to parts[1].trim()
    }

    /**
     * Counts whole months: with birth on the 20th and today on the 5th, fourteen calendar months
     * later, the result is 13. A future birth date gives a negative count.
     */
    fun ageInMonths(geburt: LocalDate?, today: LocalDate = LocalDate.now()): Int? {
        if (geburt == null) return null
        val months = (today.year - geburt.year) * 12 + (today.monthValue - geburt.monthValue)
        return if (today.dayOfMonth < geburt.dayOfMonth) months - 1 else months
    }

    /**
     * Negative or unknown ages give an empty string; 5 months shows as 5M, 12 as 1J and 13 as
     * 1J1M.
     */
    fun formatAlter(geburtText: String): String {
        val months = ageInMonths(parseDate(geburtText)) ?: return ""
        if (months < 0) return ""
        val years = months / 12
        val remainingMonths = months % 12
        return when {
            years == 0 -> "${remainingMonths}M"
            remainingMonths == 0 -> "${years}J"
            else -> "${years}J${remainingMonths}M"
        }
    }

    /**
     * Unknown labels let every row through, but a missing or unreadable birth date fails every
     * known filter.
     */
    fun passesAgeFilter(geburtText: String, filterLabel: String): Boolean {
        if (filterLabel == "Alle") return true
        val minimumMonths = when (filterLabel) {
            "3 Monate" -> 3
            "6 Monate" -> 6
            "18 Monate" -> 18
            "1 Jahr" -> 12
            else -> return true
        }
        val months = ageInMonths(parseDate(geburtText)) ?: return false
        return months >= minimumMonths
    }

    fun normalizeT(text: String?): String {
        val normalized = text?.trim().orEmpty()
        return when (normalized) {
            "+", "-" -> normalized
            else -> ""
        }
    }

    fun normalizeM(text: String?): String {
        return when (text?.trim()) {
            "K" -> "K"
            else -> ""
        }
    }

    fun normalizeLaktierend(text: String?): String {
        val normalized = text?.trim()?.uppercase().orEmpty()
        return when (normalized) {
            "B", "M", "T", "MK" -> normalized
            else -> ""
        }
    }

    /**
     * True for an allowed code in any case or spacing, and also for blank text, since both sides
     * are then empty.
     */
    fun isValidLaktierend(text: String): Boolean {
        return normalizeLaktierend(text) == text.trim().uppercase()
    }

    fun ohrmarkeName(row: RinderRow): String {
        return if (row.name.isNotEmpty()) "${row.ohrmarke} - ${row.name}" else row.ohrmarke
    }

    fun isValidOptionalDate(text: String): Boolean {
        val normalized = text.trim()
        return normalized.isEmpty() || parseDate(normalized) != null
    }
}

/*
 * Converts trip times and measurements into display and storage strings. Timestamps in
 * milliseconds are formatted with SimpleDateFormat in the default time zone. Date strings read
 * from the CSV are parsed with java.time in either "dd.MM.yyyy" or "dd.MM.yy" form. Decimal values
 * use a German comma, while coordinates use a dot.
 */
package com.example.nfcgemini25

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max

object FahrtenDateUtils {
    private val dateFormatShort = SimpleDateFormat("dd.MM.yy", Locale.GERMAN)
    private val dateFormatFull = SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN)
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.GERMAN)
    /**
     * The formats are tried in list order and the first successful parse wins. With "yy", a
     * two-digit year resolves into 2000–2099.
     */
    private val storedDateFormats = listOf(
        DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMAN),
        DateTimeFormatter.ofPattern("dd.MM.yy", Locale.GERMAN)
    )

    fun formatDate(millis: Long, showYear: Boolean = false): String {
        val formatter = if (showYear) dateFormatFull else dateFormatShort
        return formatter.format(Date(millis))
    }

    fun formatStoredDate(dateText: String, showYear: Boolean): String {
        if (dateText.isBlank()) {
            return ""
        }
        // Text that cannot be parsed is returned unchanged, so the raw stored value is still
        // shown.
        val parsed = parseStoredDate(dateText) ?: return dateText
        val formatter = if (showYear) {
            DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMAN)
        } else {
            DateTimeFormatter.ofPattern("dd.MM.yy", Locale.GERMAN)
        }
        return parsed.format(formatter)
    }

    private fun parseStoredDate(dateText: String): LocalDate? {
        val trimmed = dateText.trim()
        for (format in storedDateFormats) {
            try {
                return LocalDate.parse(trimmed, format)
            } catch (_: DateTimeParseException) {
                // continue
            }
        }
        return null
    }

    fun formatTime(millis: Long): String = timeFormat.format(Date(millis))

    /**
     * An end time earlier than the start time means the trip crossed midnight: a start at 23:30
     * and an end at 00:15 gives the next day. Equal times keep the same day. The result always has
     * a four-digit year, and a start date that cannot be parsed gives "".
     */
    fun computeEndDateStorage(startDatum: String, startzeit: String, endzeit: String): String {
        val startDate = parseStoredDate(startDatum) ?: return ""
        if (endzeit.isBlank()) {
            return formatDateStorage(startDate)
        }
        val startTime = parseTime(startzeit) ?: return formatDateStorage(startDate)
        val endTime = parseTime(endzeit) ?: return formatDateStorage(startDate)
        val endDate = if (endTime.isBefore(startTime)) {
            startDate.plusDays(1)
        } else {
            startDate
        }
        return formatDateStorage(endDate)
    }

    private fun formatDateStorage(date: LocalDate): String =
        date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMAN))

    private fun parseTime(timeText: String): LocalTime? {
        val trimmed = timeText.trim()
        if (trimmed.isEmpty()) {
            return null
        }
        return try {
            // "HH" requires two digits, so "9:05" fails to parse and returns null.
            LocalTime.parse(trimmed, DateTimeFormatter.ofPattern("HH:mm", Locale.GERMAN))
        } catch (_: DateTimeParseException) {
            null
        }
    }

    fun formatDurationMinutes(startMillis: Long, endMillis: Long): String {
        // Negative spans are clamped to zero. For example, 90,000 ms gives 1.5 minutes, which is
        // formatted as "1,5".
        val minutes = max(0L, endMillis - startMillis) / 60000.0
        return formatOneDecimal(minutes)
    }

    fun formatDistanceKm(distanceMeters: Double): String {
        // For example, 12,345 m becomes "12,3".
        return formatOneDecimal(distanceMeters / 1000.0)
    }

    fun formatCoordinate(value: Double): String {
        // Locale.US fixes the decimal separator as a dot, with six places.
        return String.format(Locale.US, "%.6f", value)
    }

    fun formatOneDecimal(value: Double): String {
        val symbols = DecimalFormatSymbols(Locale.GERMAN)
        return DecimalFormat("0.0", symbols).format(value)
    }

    fun formatElapsed(millis: Long): String {
        // Partial seconds are truncated. 3,725,000 ms gives "1:02:05", and 125,000 ms gives
        // "02:05" because the hour part is left out below one hour.
        val totalSeconds = TimeUnit.MILLISECONDS.toSeconds(max(0L, millis))
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format(Locale.GERMAN, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.GERMAN, "%02d:%02d", minutes, seconds)
        }
    }
}

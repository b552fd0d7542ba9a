package com.quanetec.app.capture

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

/**
 * Resolves a "TUE, JUL 21" screen label to the date it denotes. The year is picked
 * from the captured date's year and its neighbours ({C-1, C, C+1}); a candidate must
 * fall on the named weekday and lie no more than FUTURE_TOLERANCE_DAYS after the
 * capture date, and exactly one candidate must remain.
 */
object EarningsDate {

    /** How far past the capture date a resolved date may lie. */
    private const val FUTURE_TOLERANCE_DAYS = 2L

    private val DAY_LINE = Regex("""^([A-Za-z]{3,9}),\s+([A-Za-z]{3,9})\.?\s+(\d{1,2})$""")
    private val WEEKDAYS = listOf("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")
    private val MONTHS = listOf(
        "january", "february", "march", "april", "may", "june",
        "july", "august", "september", "october", "november", "december",
    )

    /** ISO date ("2026-06-30") [dateText] names, relative to [capturedAtMs], or null
     *  when the line doesn't parse or no single year makes it consistent. */
    fun resolveIso(dateText: String, capturedAtMs: Long, zone: ZoneId = ZoneId.systemDefault()): String? {
        // A trailing period after the month is allowed, so "JUL. 21" parses as well as "JUL 21".
        val match = DAY_LINE.find(dateText.trim()) ?: return null
        val (dayName, monthName, day) = match.destructured
        val dayOfWeek = indexOfPrefix(WEEKDAYS, dayName) ?: return null
        val month = (indexOfPrefix(MONTHS, monthName) ?: return null) + 1
        val dayOfMonth = day.toIntOrNull() ?: return null

        val captured = Instant.ofEpochMilli(capturedAtMs).atZone(zone).toLocalDate()
        // With a capture on JUL 19, a label for JUL 21 is still allowed and JUL 22 is not.
        val latest = captured.plusDays(FUTURE_TOLERANCE_DAYS)

        // A (month, day) that doesn't exist in a given year drops that year only.
        return (-1..1)
            .mapNotNull {
                try {
                    // Impossible dates like FEB 30 throw; only that year is dropped, the other two
                    // are still tried.
                    LocalDate.of(captured.year + it, month, dayOfMonth)
                } catch (e: DateTimeException) {
                    null
                }
            }
            .filter { it.dayOfWeek.value - 1 == dayOfWeek && !it.isAfter(latest) }
            .singleOrNull()
            ?.toString()
    }

    /** Index of the first entry starting with [text] (case-insensitive), or null. */
    private fun indexOfPrefix(names: List<String>, text: String): Int? {
        val lowered = text.lowercase(Locale.US)
        // Prefix matching means "MAR" matches march and "JU" matches june first, before july.
        return names.indexOfFirst { it.startsWith(lowered) }.takeIf { it >= 0 }
    }
}

/*
 * Splits the day into hour slices. LATE matches every hour outside 5..21, so it wraps past
 * midnight and covers 22 to 4.
 */
package com.quanetec.app.ui.map

/** Time-of-day slices for filtering by hour. */
enum class DayPart(val label: String) {
    ALL("All day"),
    MORNING("Morning 5–11a"),
    MIDDAY("Midday 11a–5p"),
    EVENING("Evening 5–10p"),
    LATE("Late 10p–5a");

    fun matches(hour: Int): Boolean = when (this) {
        ALL -> true
        MORNING -> hour in 5..10
        MIDDAY -> hour in 11..16
        EVENING -> hour in 17..21
        LATE -> hour !in 5..21
    }
}

package com.quanetec.app.ui.insights

import com.quanetec.app.data.AppClock
import java.util.Calendar

/**
 * Insights anchoring, computed straight from the clock.
 *
 * [insightsAnchors] derives every window bound from a single timestamp, and
 * [crossedBoundary] compares successive readings to tell which boundary was crossed.
 */
fun insightsAnchors(nowMs: Long): InsightsAnchors {
    // Uses the default time zone, so dow and hour follow the device's local clock.
    val cal = Calendar.getInstance().apply { timeInMillis = nowMs }
    val week = startOfWeekMs(nowMs)
    // Stepping back one millisecond from this week's start lands in the previous week, so its
    // start is last week's.
    val lastWeek = startOfWeekMs(week - 1)
    return InsightsAnchors(
        nowMs = nowMs,
        hourKey = AppClock.localHourKey(nowMs),
        since30 = nowMs - 2_592_000_000L, // 30 days
        weekStart = week,
        lastWeekStart = lastWeek,
        thisWeekDates = weekIsoRange(week),
        lastWeekDates = weekIsoRange(lastWeek),
        forecastSince = nowMs - 4_838_400_000L, // 8 weeks
        dow = cal.get(Calendar.DAY_OF_WEEK) - 1, // 0 = Sunday
        hour = cal.get(Calendar.HOUR_OF_DAY),
        startOfYear = startOfYearMs(nowMs),
    )
}

/**
 * The widest granularity that crossed between two anchor snapshots, or null if the
 * hour key is unchanged. Week implies day implies hour, so callers only need the coarsest.
 */
fun crossedBoundary(prev: InsightsAnchors, next: InsightsAnchors): String? = when {
    prev.hourKey == next.hourKey -> null
    // A new week is checked before a new day because a week change always changes the day too.
    prev.weekStart != next.weekStart -> "week"
    localDayKey(prev.nowMs) != localDayKey(next.nowMs) -> "day"
    else -> "hour"
}

/** Local calendar day as year * 1000 + day of year. */
private fun localDayKey(ms: Long): Long {
    val cal = Calendar.getInstance().apply { timeInMillis = ms }
    // For example, March 1 2024 (day 61) gives 2024061, which never collides across years.
    return cal.get(Calendar.YEAR) * 1000L + cal.get(Calendar.DAY_OF_YEAR)
}

/** Weekday names, index 0 = Sunday (as [dowOf] counts). */
val DOW = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")

/** Parts of the day, index as [periodOf] gives it. */
val PERIODS = listOf("Morning", "Midday", "Evening", "Late night")

/** Local weekday, 0 = Sunday. */
fun dowOf(ms: Long): Int = Calendar.getInstance().apply { timeInMillis = ms }.get(Calendar.DAY_OF_WEEK) - 1

/** Local hour of day, 0–23. */
fun hourOf(ms: Long): Int = Calendar.getInstance().apply { timeInMillis = ms }.get(Calendar.HOUR_OF_DAY)

/** Part of the day for an hour: morning 5–10, midday 11–16, evening 17–21, late otherwise. */
fun periodOf(hour: Int): Int = when (hour) {
    in 5..10 -> 0
    in 11..16 -> 1
    in 17..21 -> 2
    else -> 3
}

/** Part of the day (index into [PERIODS]) of a timestamp. */
fun dayPartIndexOf(ms: Long): Int = periodOf(hourOf(ms))

/** A part of the day as it reads in a sentence, e.g. "evening". */
fun dayPartName(index: Int): String = PERIODS[index].lowercase()

/** Local start (Monday 00:00) of the week holding [ms]. */
fun startOfWeekMs(ms: Long): Long {
    val cal = Calendar.getInstance().apply {
        timeInMillis = ms
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    // Monday is 2 in Calendar; Sunday (1) steps back six days.
    cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7))
    return cal.timeInMillis
}

/** Local start of the calendar year holding [ms]. */
fun startOfYearMs(ms: Long): Long = Calendar.getInstance().apply {
    timeInMillis = ms
    set(Calendar.DAY_OF_YEAR, 1)
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

/** First and last ISO date (Monday, Sunday) of the week starting at [weekStartMs]. */
fun weekIsoRange(weekStartMs: Long): Pair<String, String> {
    val monday = java.time.Instant.ofEpochMilli(weekStartMs).atZone(java.time.ZoneId.systemDefault()).toLocalDate()
    return monday.toString() to monday.plusDays(6).toString()
}

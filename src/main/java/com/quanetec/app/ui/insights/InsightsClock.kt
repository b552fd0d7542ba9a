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

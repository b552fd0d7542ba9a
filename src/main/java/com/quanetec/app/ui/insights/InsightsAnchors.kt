package com.quanetec.app.ui.insights

/**
 * The moment an Insights pass anchors on: [nowMs] and everything derived from it.
 *
 * [crossedBoundary] compares two of these to tell which boundary was crossed.
 */
data class InsightsAnchors(
    val nowMs: Long,
    /** Local hour key ([com.quanetec.app.data.AppClock.localHourKey]) — advances hourly. */
    val hourKey: Long,
    /** Start of the rolling 30-day window. */
    val since30: Long,
    /** Current week start. */
    val weekStart: Long,
    /** Previous week start. */
    val lastWeekStart: Long,
    /** Current week as ISO dates. */
    val thisWeekDates: Pair<String, String>,
    /** Previous week as ISO dates. */
    val lastWeekDates: Pair<String, String>,
    /** The forecast window's lower bound (8 weeks back). */
    val forecastSince: Long,
    /** Local weekday, 0 = Sunday. */
    val dow: Int,
    /** Local hour of day. */
    val hour: Int,
    /** Start of the calendar year. */
    val startOfYear: Long,
)

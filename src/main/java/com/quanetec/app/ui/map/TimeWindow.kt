package com.quanetec.app.ui.map

/** Rolling time windows for the map's data join. */
enum class TimeWindow(val label: String, private val days: Int?) {
    WEEK("7 days", 7),
    MONTH("30 days", 30),
    ALL("All time", null);

    /**
     * ALL returns 0, the epoch, so every record is included; others subtract whole 24-hour days,
     * ignoring daylight-saving shifts.
     */
    fun sinceMillis(): Long =
        if (days != null) System.currentTimeMillis() - days.toLong() * 24 * 60 * 60 * 1000 else 0L
}

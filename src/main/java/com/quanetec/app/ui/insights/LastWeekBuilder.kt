package com.quanetec.app.ui.insights

import com.quanetec.app.data.EngagedSegment

internal fun buildLastWeek(
    segs: List<EngagedSegment>, totalOrderCount: Int,
    thisWeekOrderCount: Int, lwDays: Int, segmentStarts: List<Long>, weekStart: Long,
): EngagedLastWeek {
    // Only segments that started before the current week
    val lwSegs = segs.filter { it.startedAt < weekStart }
    // Last week's orders are total minus this week's, so totalOrderCount must include this week's.
    return EngagedLastWeek(
        lwSegs.sumOf { it.seconds },
        lwSegs.sumOf { it.miles },
        totalOrderCount - thisWeekOrderCount,
        lwDays,
        prop22Coverage(segmentStarts.filter { it < weekStart }, lwSegs),
    )
}

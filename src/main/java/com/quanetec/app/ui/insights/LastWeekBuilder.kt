package com.quanetec.app.ui.insights

import com.quanetec.app.data.EngagedSegment

internal fun buildLastWeek(
    segs: List<EngagedSegment>, totalQualifyingCents: Int,
    thisWeekQualifyingCents: Int, lwReimbursementCents: Int, segmentStarts: List<Long>, weekStart: Long,
): EngagedLastWeek {
    // Only segments that started before the current week
    val lwSegs = segs.filter { it.startedAt < weekStart }
    // Last week's pay is total minus this week's, so totalQualifyingCents must include this week's.
    return EngagedLastWeek(
        lwSegs.sumOf { it.seconds },
        lwSegs.sumOf { it.miles },
        totalQualifyingCents - thisWeekQualifyingCents,
        lwReimbursementCents,
        prop22Coverage(segmentStarts.filter { it < weekStart }, lwSegs),
    )
}

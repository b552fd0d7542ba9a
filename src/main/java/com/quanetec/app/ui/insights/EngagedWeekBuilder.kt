package com.quanetec.app.ui.insights

import com.quanetec.app.data.EngagedSegment

/**
 * Totals seconds and miles over all segments; empty segs gives zero totals.
 */
internal fun buildEngagedWeek(
    segs: List<EngagedSegment>, days: Int, orders: Int,
    segmentStarts: List<Long>,
): EngagedWeek = EngagedWeek(
    segs.sumOf { it.seconds },
    segs.sumOf { it.miles },
    days, orders,
    prop22Coverage(segmentStarts, segs),
)

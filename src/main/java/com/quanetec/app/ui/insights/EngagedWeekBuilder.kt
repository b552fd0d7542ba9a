/*
 * Totals engaged seconds and miles across all segments and pairs them with the given pay figures
 * and coverage.
 */
package com.quanetec.app.ui.insights

import com.quanetec.app.data.EngagedSegment

/**
 * Cents pass through unchanged, and an empty segment list gives zero totals.
 */
internal fun buildEngagedWeek(
    segs: List<EngagedSegment>, qualifyingCents: Int, reimbursementCents: Int,
    segmentStarts: List<Long>,
): EngagedWeek = EngagedWeek(
    segs.sumOf { it.seconds },
    segs.sumOf { it.miles },
    qualifyingCents, reimbursementCents,
    prop22Coverage(segmentStarts, segs),
)

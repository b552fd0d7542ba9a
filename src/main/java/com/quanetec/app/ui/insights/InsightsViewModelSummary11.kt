package com.quanetec.app.ui.insights

import com.quanetec.app.data.TipTotals
import com.quanetec.app.data.WeekPayLine

/**
 * raw needs at least four entries, laid out as startEarnedParts builds them; lastWeek takes its
 * tips from lastWtd, not from totals.
 */
internal suspend fun InsightsViewModel.startSummary(
            totals: TipTotals, cap: TipTotals, raw: Array<Int>,
            capped: List<WeekPayLine>, dayOffset: Int?,
        ): Summary {
            val lastWtd = lastWeekTips(totals, cap, dayOffset)
            return Summary(
                thisWeek = totals, lastWeek = lastWtd,
                thisEarned = Earned(raw[0], totals.totalTipCents, raw[2]),
                lastEarned = Earned(raw[1], lastWtd.totalTipCents, raw[3]),
                lastExtra = weekExtraPay(capped),
            )
        }

/** Last week's tips: the totals since last week began less this week's, with last week's best tip. */
internal fun lastWeekTips(thisWeek: TipTotals, sinceLastWeek: TipTotals, lastWeekBest: Int?): TipTotals = TipTotals(
    deliveries = sinceLastWeek.deliveries - thisWeek.deliveries,
    tippedCount = sinceLastWeek.tippedCount - thisWeek.tippedCount,
    totalTipCents = sinceLastWeek.totalTipCents - thisWeek.totalTipCents,
    bestTipCents = lastWeekBest,
    knownTippedCount = sinceLastWeek.knownTippedCount - thisWeek.knownTippedCount,
    tipsCountedCount = sinceLastWeek.tipsCountedCount - thisWeek.tipsCountedCount,
    hasSplitCombinedTips = sinceLastWeek.hasSplitCombinedTips,
)

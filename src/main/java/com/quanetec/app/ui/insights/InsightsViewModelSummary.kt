package com.quanetec.app.ui.insights

import com.quanetec.app.data.TipTotals
import com.quanetec.app.data.WeekPayLine

/**
 * earnedParts needs at least four entries, laid out as buildEarnedParts builds them; lastWeek
 * takes its tips from lastWeekTips, not from totals.
 */
internal suspend fun InsightsViewModel.buildSummary(
            totals: TipTotals, sinceLastWeek: TipTotals, earnedParts: Array<Int>,
            lastWeekPayLines: List<WeekPayLine>, lastWeekBestTipCents: Int?,
        ): Summary {
            val lastWeek = lastWeekTips(totals, sinceLastWeek, lastWeekBestTipCents)
            return Summary(
                thisWeek = totals, lastWeek = lastWeek,
                thisEarned = Earned(earnedParts[0], totals.totalTipCents, earnedParts[2]),
                lastEarned = Earned(earnedParts[1], lastWeek.totalTipCents, earnedParts[3]),
                lastExtra = weekExtraPay(lastWeekPayLines),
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

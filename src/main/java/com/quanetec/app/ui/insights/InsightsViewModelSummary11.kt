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
                wtd = totals, lastWtd = lastWtd,
                thisWeek = Earned(raw[0], totals.totalTipCents, raw[2]),
                lastWeek = Earned(raw[1], lastWtd.totalTipCents, raw[3]),
                extraPay = weekExtraPay(capped),
            )
        }

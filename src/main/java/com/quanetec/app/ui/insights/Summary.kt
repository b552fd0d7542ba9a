package com.quanetec.app.ui.insights

import com.quanetec.app.data.TipTotals

/**
 * This week's and last week's tip totals, each week's earnings snapshot, and last week's extra
 * pay.
 */
internal data class Summary(
    val thisWeek: TipTotals = TipTotals(),
    val lastWeek: TipTotals = TipTotals(),
    val thisEarned: Earned = Earned(),
    val lastEarned: Earned = Earned(),
    val lastExtra: WeekExtraPay = WeekExtraPay(),
)

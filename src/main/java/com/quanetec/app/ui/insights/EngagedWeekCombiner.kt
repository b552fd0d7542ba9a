package com.quanetec.app.ui.insights

import com.quanetec.app.data.WeekPayLine

/**
 * Only lastWeek.extra changes; every other field of ew and lw is kept.
 */
internal fun combineEngagedWeek(
    ew: EngagedWeek, lw: EngagedLastWeek, payLines: List<WeekPayLine>,
): EngagedWeek = ew.copy(lastWeek = lw.copy(extra = weekExtraPay(payLines)))

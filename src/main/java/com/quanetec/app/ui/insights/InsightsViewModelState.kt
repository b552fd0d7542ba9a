package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery

/**
 * Both rankings read the same list; bucket counts come from DOW.size and PERIODS.size, and
 * offerCount becomes totalOffers.
 */
internal suspend fun InsightsViewModel.buildState(list: List<AreaDelivery>, offerCount: Int): InsightsState =
            InsightsState(
                areasByDay = rankByEarnings(list, DOW.size, { dowOf(it.timestamp) }, { DOW.getOrElse(it) { "?" } }),
                areasByPeriod = rankByEarnings(list, PERIODS.size, { periodOf(hourOf(it.timestamp)) }, { PERIODS[it] }),
                totalOffers = offerCount,
            )

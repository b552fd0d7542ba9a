package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery

/**
 * Both rankings read the same list; bucket counts come from DOW.size and PERIODS.size, and index
 * becomes totalOffers.
 */
internal suspend fun InsightsViewModel.startState(list: List<AreaDelivery>, index: Int): InsightsState =
            InsightsState(
                areasByDay = rankByEarnings(list, DOW.size, { dowOf(it.timestamp) }, { DOW.getOrElse(it) { "?" } }),
                areasByPeriod = rankByEarnings(list, PERIODS.size, { periodOf(hourOf(it.timestamp)) }, { PERIODS[it] }),
                totalOffers = index,
            )

/*
 * Builds a Readiness from five combined inputs through buildReadiness, taking the target day of
 * week and the current time from anchors fixed at construction.
 */
package com.quanetec.app.ui.insights

import com.quanetec.app.data.ForecastDelivery

    internal class ReadinessCombiner(
        private val anchors: InsightsAnchors
    ) : suspend (DashForecast, List<ForecastDelivery>, Ranked<AreaStat>, InsightsState, ZoneInsight) -> Readiness {
        /**
         * Only rows, totalOffers and hasZone are read from the ranked, state and insight
         * arguments.
         */
        override suspend operator fun invoke(
            forecast: DashForecast,
            deliveries: List<ForecastDelivery>,
            ranked: Ranked<AreaStat>,
            state: InsightsState,
            insight: ZoneInsight,
        ): Readiness = buildReadiness(
            forecast,
            targetDow = anchors.dow,
            deliveries = deliveries,
            nowMs = anchors.nowMs,
            areas = ranked.rows,
            totalOffers = state.totalOffers,
            hasZone = insight.hasZone,
        )
    }

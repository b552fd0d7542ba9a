package com.quanetec.app.ui.insights

import com.quanetec.app.data.ForecastDelivery

    private class ReadinessCombiner(
        private val anchors: InsightsAnchors
    ) : suspend (DashForecast, List<ForecastDelivery>, Ranked<AreaStat>, InsightsState, ZoneInsight) -> Readiness {
        /**
         * Today, now and the zones all come from the same anchors snapshot and ranking, so
         * readiness matches the other insights.
         */
        override suspend operator fun invoke(
            forecast: DashForecast,
            deliveries: List<ForecastDelivery>,
            ranked: Ranked<AreaStat>,
            state: InsightsState,
            insight: ZoneInsight,
        ): Readiness = forecast.buildReadiness(
            today = anchors.dow,
            history = deliveries,
            nowMs = anchors.nowMs,
            zones = ranked.rows,
            anyOffers = state.totalOffers,
            hasAnyZone = insight.hasZone,
        )
    }

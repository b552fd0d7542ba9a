/*
 * Computes two per-mile figures from the same deliveries and sessions, returned as a Pair with
 * this week first and the previous week second.
 */
package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery
import com.quanetec.app.data.DashSession

    // Pairs this week's per-mile figures with last week's.
    internal class WeeksPerMile(
        private val anchors: InsightsAnchors,
    ) : suspend (List<AreaDelivery>, List<DashSession>) -> Pair<RealPerMile, RealPerMile> {
        /**
         * Last week runs from lastWeekStart with weekStart as until. This week passes no until, so
         * realPerMile's default upper bound applies.
         */
        override suspend fun invoke(
            deliveries: List<AreaDelivery>,
            dash: List<DashSession>,
        ): Pair<RealPerMile, RealPerMile> = realPerMile(
            deliveries = deliveries,
            sessions = dash,
            since = anchors.weekStart,
        ) to realPerMile(
            deliveries = deliveries,
            sessions = dash,
            since = anchors.lastWeekStart,
            until = anchors.weekStart,
        )
    }

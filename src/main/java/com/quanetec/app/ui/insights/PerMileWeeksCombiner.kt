/*
 * Merges the this-week and last-week pair with the all-time figure into one PerMileWeeks, keeping
 * the order first, second, then all-time.
 */
package com.quanetec.app.ui.insights

    internal class PerMileWeeksCombiner : suspend (Pair<RealPerMile, RealPerMile>, RealPerMile) -> PerMileWeeks {
        override suspend fun invoke(
            realPerMileWeeksPair: Pair<RealPerMile, RealPerMile>,
            allTime: RealPerMile
        ): PerMileWeeks = realPerMileWeeksPair.let { p ->
            PerMileWeeks(
                p.first,
                p.second,
                allTime
            )
        }
    }

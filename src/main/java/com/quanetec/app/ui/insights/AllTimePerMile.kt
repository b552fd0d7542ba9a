/*
 * Turns deliveries and dash sessions into one all-time per-mile figure by calling realPerMile.
 */
package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery
import com.quanetec.app.data.DashSession

    internal class AllTimePerMile :
        suspend (List<AreaDelivery>, List<DashSession>) -> RealPerMile {
        /**
         * Passing epoch zero as since sets no lower time bound on the data.
         */
        override suspend operator fun invoke(
            deliveries: List<AreaDelivery>,
            dash: List<DashSession>,
        ): RealPerMile = realPerMile(
            deliveries = deliveries,
            sessions = dash,
            since = 0L,
        )
    }

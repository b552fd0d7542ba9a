/*
 * For each delivery list it receives, recomputes the Prop22Market summary, limited by the since30
 * cutoff from anchors, and passes it to the wrapped collector.
 */
package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery
import kotlinx.coroutines.flow.FlowCollector

    internal class Prop22MarketCollector(
        private val collector: FlowCollector<Prop22Market>,
        private val anchors: InsightsAnchors
    ) : FlowCollector<List<AreaDelivery>> {
        override suspend fun emit(value: List<AreaDelivery>) {
            collector.emit(
                value.prop22Market(
                    since = anchors.since30
                )
            )
        }
    }

/*
 * Collecting this flow collects the delivery source through Prop22MarketCollector and emits one
 * Prop22Market per list. The anchors, and so the since30 cutoff, stay as they were given at
 * construction.
 */
package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

    internal class Prop22MarketFlow(
        private val source: Flow<List<AreaDelivery>>,
        private val anchors: InsightsAnchors
    ) : Flow<Prop22Market> {
        override suspend fun collect(collector: FlowCollector<Prop22Market>) {
            source.collect(
                Prop22MarketCollector(
                    collector = collector,
                    anchors = anchors
                )
            )
        }
    }

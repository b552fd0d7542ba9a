/*
 * Collecting this flow collects the source and maps each emitted offer list through
 * OfferWeekCollector. weekStart is fixed when the flow is built and does not advance while
 * collection runs.
 */
package com.quanetec.app.ui.insights

import com.quanetec.app.data.OfferCapture
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

    internal class OfferWeekFlow(
        private val source: Flow<List<OfferCapture>>,
        private val weekStart: Long
    ) : Flow<OfferWeek> {
        override suspend fun collect(collector: FlowCollector<OfferWeek>) {
            source.collect(
                OfferWeekCollector(
                    collector = collector,
                    weekStart = weekStart
                )
            )
        }
    }

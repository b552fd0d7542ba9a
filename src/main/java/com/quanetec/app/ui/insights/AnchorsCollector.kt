/*
 * Each Long it receives becomes nowMs for insightsAnchors, and the resulting anchors go to the
 * wrapped collector, one emission per value.
 */
package com.quanetec.app.ui.insights

import kotlinx.coroutines.flow.FlowCollector

    internal class AnchorsCollector<T>(
        private val collector: FlowCollector<InsightsAnchors>,
    ) : FlowCollector<Long> {
        override suspend fun emit(value: Long) {
            collector.emit(
                insightsAnchors(
                    nowMs = value
                )
            )
        }
    }

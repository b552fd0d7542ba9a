package com.quanetec.app.ui.insights

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

    // For each new set of anchors, re-emits the deliveries flow mapped against them.
    internal class SpecialFlatMapLatest(
        private val model: InsightsViewModel
    ) : suspend (FlowCollector<InsightsAnchors>, InsightsAnchors) -> Unit {
        override suspend operator fun invoke(
            collector: FlowCollector<InsightsAnchors>,
            anchors: InsightsAnchors
        ) {
            // A fresh PerMileFlow is built from the same deliveries source for each anchors value;
            // old flows stop when flatMapLatest moves on.
            collector.emitAll(PerMileFlow(model.repo.deliveriesWithArea(), anchors))
        }
    }

package com.quanetec.app.ui.insights

import kotlinx.coroutines.flow.FlowCollector

// Ranks each emitted list of areas by per-mile earnings before passing it downstream.
internal fun InsightsViewModel.startFlowMap2Collector(
    downstream: FlowCollector<Ranked<AreaStat>>,
): FlowCollector<List<AreaStat>> = FlowCollector { value ->
    downstream.emit(rankAreasByPerMile(value) { it.area })
}

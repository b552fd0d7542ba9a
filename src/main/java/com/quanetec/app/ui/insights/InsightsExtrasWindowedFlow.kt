/*
 * Forwards every value of the windowed payload flow, built from the anchors' nowMs and since30,
 * into this collector.
 */
package com.quanetec.app.ui.insights

import com.quanetec.app.data.TipperRepository
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<ExtrasPayload>.emitWindowedPayload(
    repo: TipperRepository,
    anchors: InsightsAnchors,
) {
    emitAll(InsightsExtras.windowedPayload(repo, anchors.nowMs, anchors.since30))
}

/*
 * Builds a flow from the anchors with f and emits all of its values here, suspending until that
 * flow completes.
 */
package com.quanetec.app.ui.insights

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun <R> FlowCollector<R>.emitWeekFlow(
    anchors: InsightsAnchors,
    f: (InsightsAnchors) -> Flow<R>,
) = emitAll(f(anchors))

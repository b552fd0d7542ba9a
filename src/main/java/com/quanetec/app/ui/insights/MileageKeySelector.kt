/*
 * Function object that returns week start and start of year from the anchors as one pair.
 */
package com.quanetec.app.ui.insights

internal object MileageKeySelector : (InsightsAnchors) -> Pair<Long, Long> {
    override fun invoke(anchors: InsightsAnchors): Pair<Long, Long> =
        anchors.weekStart to anchors.startOfYear
}

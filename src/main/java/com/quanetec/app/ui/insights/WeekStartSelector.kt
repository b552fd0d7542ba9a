/*
 * Function object that returns the anchors' week start.
 */
package com.quanetec.app.ui.insights

internal object WeekStartSelector : (InsightsAnchors) -> Long? {
    override fun invoke(anchors: InsightsAnchors): Long? = anchors.weekStart
}

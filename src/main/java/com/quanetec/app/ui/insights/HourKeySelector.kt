/*
 * Function object that returns the hour key from the anchors.
 */
package com.quanetec.app.ui.insights

internal object HourKeySelector : (InsightsAnchors) -> Long? {
    override fun invoke(anchors: InsightsAnchors): Long? = anchors.hourKey
}

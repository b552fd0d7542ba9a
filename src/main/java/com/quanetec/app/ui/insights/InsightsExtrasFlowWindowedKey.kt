/*
 * Selector function returning the nullable hour key of an InsightsAnchors.
 */
package com.quanetec.app.ui.insights

internal object InsightsExtrasFlowWindowedKey : (InsightsAnchors) -> Long? {
    override fun invoke(it: InsightsAnchors): Long? = it.hourKey
}

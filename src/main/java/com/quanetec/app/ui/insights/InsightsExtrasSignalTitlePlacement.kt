/*
 * Places the parts of a signal title row, using placeables and sizes the row measure policy
 * already computed. The dot starts at x 0, the title at dotW, and trailing sits flush with the
 * right edge. The optional need line either shares the first line or drops below it, as fitsBeside
 * decides.
 */
package com.quanetec.app.ui.insights

import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable

internal class InsightsExtrasSignalTitlePlacement(
    private val dot: Placeable?,
    private val lineH: Int,
    private val titleP: Placeable,
    private val dotW: Int,
    private val trail: Placeable?,
    private val width: Int,
    private val needP: Placeable?,
    private val fitsBeside: Boolean,
    private val trailW: Int,
    private val layoutScope: MeasureScope,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(scope) {
            // Dot, title and trailing are centered on the first line rather than the whole
            // block, so they stay put when the need line wraps below.
            if (dot != null) dot.placeRelative(0, (lineH - dot.height) / 2)
            titleP.placeRelative(dotW, (lineH - titleP.height) / 2)
            if (trail != null) trail.placeRelative(width - trail.width, (lineH - trail.height) / 2)
            if (needP != null) {
                // Beside the title, the need line ends where trailing begins: width 300, trailW 40
                // and need width 60 give x 200.
                if (fitsBeside) needP.placeRelative(
                    width - trailW - needP.width,
                    (lineH - needP.height) / 2,
                )
                else needP.placeRelative(dotW, lineH + with(layoutScope) { InsightsExtras.NEED_DROP_GAP.roundToPx() })
            }
        }
    }
}

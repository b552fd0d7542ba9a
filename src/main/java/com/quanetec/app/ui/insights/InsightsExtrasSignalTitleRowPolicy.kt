package com.quanetec.app.ui.insights

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints

internal object InsightsExtrasSignalTitleRowPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>, constraints: Constraints,
    ): MeasureResult {
        val maxW = constraints.maxWidth
        // Min constraints are dropped so children report their natural size instead of being
        // stretched to the row.
        val unb = constraints.copy(minWidth = 0, minHeight = 0)
        val dot = measurables.firstOrNull { it.layoutId == "dot" }?.measure(unb)
        val trail = measurables.firstOrNull { it.layoutId == "trailing" }?.measure(unb)
        val dotW = dot?.width ?: 0
        val trailW = trail?.width ?: 0
        // The title gets only what is left after dot and trailing, floored at zero so a narrow row
        // never passes a negative max width.
        val titleP = measurables.first { it.layoutId == "title" }
            .measure(unb.copy(maxWidth = (maxW - dotW - trailW).coerceAtLeast(0)))
        val needM = measurables.firstOrNull { it.layoutId == "need" }
        val gapPx = InsightsExtras.NEED_GAP.roundToPx()
        val dropGapPx = InsightsExtras.NEED_DROP_GAP.roundToPx()
        // Headroom beside the title = maxW − (dot+trail+title) − the beside padding. The intrinsic
        // width decides whether the need line fits there or wraps under the title.
        val lineH = maxOf(titleP.height, dot?.height ?: 0, trail?.height ?: 0)
        // May go negative on a crowded row; then no need line fits beside.
        val roomAfterTitle = maxW - dotW - trailW - titleP.width - gapPx
        val fitsBeside = needM != null && needM.maxIntrinsicWidth(constraints.maxHeight) <= roomAfterTitle
        // Beside the title the need line gets exactly the remaining headroom; when wrapping it
        // gets the full row after the dot.
        val needP = when {
            needM == null -> null
            // Only reached when the intrinsic width fits, so roomAfterTitle is non-negative here.
            fitsBeside -> needM.measure(unb.copy(maxWidth = roomAfterTitle))
            else -> needM.measure(unb.copy(maxWidth = (maxW - dotW).coerceAtLeast(0)))
        }
        // Row height grows only when the need line drops onto its own line below the title.
        val height = when {
            // Without a need line, or with it beside the title, the row is exactly one line tall.
            needP == null || fitsBeside -> lineH
            else -> lineH + dropGapPx + needP.height
        }
        return layout(
            maxW,
            height,
            placementBlock = InsightsExtrasSignalTitlePlacement(
                dot, lineH, titleP, dotW, trail, maxW, needP, fitsBeside, trailW, this,
            ),
        )
    }
}

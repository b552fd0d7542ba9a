/*
 * Chooses which card fills the info panel from the three shared pick states, which are read fresh
 * on every composition. Precedence runs spot, then thin place, then area, then legend, so when
 * several picks are set only the first that can show wins. Every card receives the current
 * standing value and the context.
 */
package com.quanetec.app.ui.map

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanetec.app.ui.insights.WaitSpot
import com.quanetec.app.ui.insights.WhereToWaitView
import org.osmdroid.util.GeoPoint

/** The info card's body: the card for the tapped spot, thin place or area, or the legend when
 *  nothing is picked. */
private class WaitInfoCardContent(
    private val pickedSpot: MutableState<Int?>,
    private val pickedThin: MutableState<Int?>,
    private val pickedArea: MutableState<AreaWait?>,
    private val view: WhereToWaitView?,
    private val ranked: List<WaitSpot>,
    private val context: Context,
    private val thin: List<WaitSpot>,
    private val areas: WaitAreas,
    private val speaking: Boolean,
    private val thinPoints: List<GeoPoint>,
    private val standing: MutableState<StandingState>,
) : (Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        if ((changed and 0xb) == 2 && composer.skipping) { composer.skipToGroupEnd(); return }
        if (isTraceInProgress()) traceEventStart(-1798570783, changed, -1, "com.quanetec.app.ui.map.WhereToWaitScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WhereToWaitScreen.kt:471)")
        val spotIndex = pickedSpot.value // a tapped pin, top priority
        val thinIndex = pickedThin.value
        val area = pickedArea.value
        val infoModifier = Modifier.padding(12.dp, 8.dp)
        val currentView = view
        val rankedSpots = ranked
        val ctx = context
        val thinSpots = thin
        val waitAreas = areas
        val isSpeaking = speaking
        val thinDots = thinPoints
        val standingState = standing
        // Padding of 12 dp horizontal and 8 dp vertical wraps whichever card is chosen.
        Column(infoModifier) {
            // A spot pick shows only when a view exists; with a null view it falls through to the
            // thin or area cards even though the pick is set.
            if (spotIndex != null && currentView != null) {
                SpotCard(rankedSpots, spotIndex, standingState.value, ctx)
            } else if (thinIndex != null && thinSpots.getOrNull(thinIndex) != null) {
                ThinCard(thinSpots[thinIndex], standingState.value, ctx)
            } else if (area != null) {
                AreaCard(area, standingState.value, ctx)
            } else {
                // The legend counts thin places by the number of their map dots.
                Legend(waitAreas, isSpeaking, thinCells = thinDots.size)
            }
        }
        if (isTraceInProgress()) traceEventEnd()
    }
}

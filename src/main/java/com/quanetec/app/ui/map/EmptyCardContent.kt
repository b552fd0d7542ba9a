/*
 * Draws the empty-state card's text as a composable lambda body that takes the composer and change
 * flags, padded by 16 dp and coloured for the surface.
 */
package com.quanetec.app.ui.map

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** The empty-state card's body: the card's text, centred. */
private class EmptyCardContent(private val emptyCard: MapCard) : (Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // When the change flags report no new input and the composer is skipping, the group is
        // skipped and the earlier output stays.
        if ((changed and 0xb) == 2 && composer.skipping) { composer.skipToGroupEnd(); return }
        if (isTraceInProgress()) traceEventStart(-935953366, changed, -1, "com.quanetec.app.ui.map.WhereToWaitScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WhereToWaitScreen.kt:452)")
        Text(emptyCard.text, Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center)
        // Closes the trace section opened above; both ends check for tracing, so they stay paired.
        if (isTraceInProgress()) traceEventEnd()
    }
}

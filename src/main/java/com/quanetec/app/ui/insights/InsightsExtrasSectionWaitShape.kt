/*
 * Composable lambda rendering WaitShapeSection directly from a WaitShapeView rather than a
 * payload.
 */
package com.quanetec.app.ui.insights

import androidx.compose.runtime.Composable

internal class InsightsExtrasSectionWaitShape(private val ws: WaitShapeView) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        WaitShapeSection(ws)
    }
}

/*
 * Composable lambda rendering DeadMilesSection from the captured payload's deadMiles value.
 */
package com.quanetec.app.ui.insights

import androidx.compose.runtime.Composable

internal class InsightsExtrasSectionDeadMiles(private val p: ExtrasPayload) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        DeadMilesSection(p.deadMiles)
    }
}

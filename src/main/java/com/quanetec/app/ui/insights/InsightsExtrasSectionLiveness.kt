/*
 * Composable lambda rendering AiLivenessSection from the captured payload's liveness value.
 */
package com.quanetec.app.ui.insights

import androidx.compose.runtime.Composable

internal class InsightsExtrasSectionLiveness(private val p: ExtrasPayload) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        AiLivenessSection(p.liveness)
    }
}

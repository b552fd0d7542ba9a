/*
 * Composable lambda rendering OfferJudgeSection from the captured payload's judgment value.
 */
package com.quanetec.app.ui.insights

import androidx.compose.runtime.Composable

internal class InsightsExtrasSectionJudge(private val p: ExtrasPayload) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        OfferJudgeSection(p.judgment)
    }
}

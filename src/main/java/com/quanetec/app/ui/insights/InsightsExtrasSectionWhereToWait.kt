/*
 * Composable lambda rendering WhereToWaitSection from the captured payload's whereToWait value.
 */
package com.quanetec.app.ui.insights

import androidx.compose.runtime.Composable

internal class InsightsExtrasSectionWhereToWait(private val p: ExtrasPayload) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        WhereToWaitSection(p.whereToWait)
    }
}

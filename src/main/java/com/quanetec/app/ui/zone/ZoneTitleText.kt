package com.quanetec.app.ui.zone

import androidx.compose.material3.Text
import com.quanetec.app.data.Zone

internal class ZoneTitleText(
    private val selectedZone: Zone?,
) : @androidx.compose.runtime.Composable () -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke() {
        // Falls back to the generic title when no zone or no zone name is available
        val zoneTitle = selectedZone?.name ?: "Dash zones"

        Text(zoneTitle)
    }
}

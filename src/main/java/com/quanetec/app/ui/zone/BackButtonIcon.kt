/*
 * Back-arrow icon button wrapped as a composable lambda object; each click calls the supplied
 * callback.
 */
package com.quanetec.app.ui.zone

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton

internal class BackButtonIcon(
    private val onBack: () -> Unit,
) : @androidx.compose.runtime.Composable () -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke() {
        // The auto-mirrored arrow flips in right-to-left layouts.
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) },
        )
    }
}

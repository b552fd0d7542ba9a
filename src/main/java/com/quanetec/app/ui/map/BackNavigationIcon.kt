/*
 * Wraps a back callback as a composable lambda that draws one icon button and runs onBack when it
 * is pressed.
 */
package com.quanetec.app.ui.map

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class BackNavigationIcon(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
    IconButton(onClick = onBack) {
        // The auto-mirrored arrow flips in right-to-left layouts, and "Back" is the text read by
        // accessibility services.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }
    }
}

package com.quanetec.app.ui.common

import androidx.compose.material.icons.filled.Close

// Button label and dismiss icon used by the update notice.

internal val getItLabel: @androidx.compose.runtime.Composable (androidx.compose.foundation.layout.RowScope.() -> kotlin.Unit) = { androidx.compose.material3.Text("Get it") }
/**
 * The description string is the icon's accessibility label, so screen readers announce it; null
 * would leave the dismiss control unlabelled.
 */
internal val hideUntilNextTimeIcon: @androidx.compose.runtime.Composable (() -> kotlin.Unit) = { androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Filled.Close, "Hide until next time") }

package com.quanetec.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quanetec.app.ui.TipperNavHost
import com.quanetec.app.ui.theme.TipperTheme

/**
 * Root content of [MainActivity]: the navigation host inside a full-size surface,
 * wrapped in the app theme.
 */
internal val navHostContent: @Composable () -> Unit = {
    TipperNavHost()
}

/**
 * The surface fills the screen and paints the theme background behind the navigation host.
 */
internal val backgroundSurface: @Composable () -> Unit = {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        navHostContent()
    }
}

internal val appContent: @Composable () -> Unit = {
    TipperTheme {
        // The surface reads MaterialTheme colors, so it must be composed inside TipperTheme.
        backgroundSurface()
    }
}

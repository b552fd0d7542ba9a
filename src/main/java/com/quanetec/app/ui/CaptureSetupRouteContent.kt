/*
 * Renders the capture setup destination and turns its three callbacks into navigation on the
 * shared controller: one pops the stack, two push new routes.
 */
package com.quanetec.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quanetec.app.ui.capture.CaptureSetupScreen

internal class CaptureSetupRouteContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Zone editing and unlocking push their routes on top, so popping there comes back to this
        // setup screen.
        CaptureSetupScreen(
            onBack = { navController.popBackStack() },
            onEditZones = { navController.navigate("zone_editor") },
            onUnlock = { navController.navigate("license") },
        )
    }
}

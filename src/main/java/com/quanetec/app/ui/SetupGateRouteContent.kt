/*
 * Renders the setup gate destination and, when the user continues, replaces the gate with the home
 * route given by the caller.
 */
package com.quanetec.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quanetec.app.ui.capture.SetupGateScreen

internal class SetupGateRouteContent(
    private val navController: NavHostController,
    private val homeRoute: String,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        SetupGateScreen(
            onContinue = {
                navController.navigate(homeRoute) {
                    // Inclusive popUpTo drops the setup_gate entry and all entries above it before
                    // home is pushed, so back from home cannot return to the gate.
                    popUpTo("setup_gate") { inclusive = true }
                }
            },
        )
    }
}

/*
 * Renders the home destination, turning its log and history callbacks into navigation and passing
 * the menu callback through untouched.
 */
package com.quanetec.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quanetec.app.ui.home.HomeScreen

/**
 * The menu action comes from the caller rather than the controller, so home does not decide what
 * the menu opens.
 */
internal class HomeRouteContent(
    private val onMenu: () -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        HomeScreen(
            onLog = { navController.navigate("log") },
            onHistory = { addressId ->
                navController.navigate(Routes.history(addressId))
            },
            onMenu = onMenu,
        )
    }
}

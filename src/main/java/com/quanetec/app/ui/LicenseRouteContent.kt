/*
 * Renders the license destination, mapping both leaving paths of the screen onto popping the
 * shared controller's back stack.
 */
package com.quanetec.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quanetec.app.ui.license.LicenseScreen

internal class LicenseRouteContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Cancelling and finishing both pop one entry, so after unlocking the user lands back on
        // the screen that opened the license.
        LicenseScreen(
            onBack = { navController.popBackStack() },
            onDone = { navController.popBackStack() },
        )
    }
}

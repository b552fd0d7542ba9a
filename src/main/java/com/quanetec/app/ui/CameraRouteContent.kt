/*
 * Renders the camera destination from the two arguments a navigation destination's content
 * receives, and hands the camera screen a back callback built on the shared controller.
 */
package com.quanetec.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quanetec.app.ui.camera.CameraScreen

internal class CameraRouteContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Back pops one entry, returning to whichever destination opened the camera.
        CameraScreen(onBack = { navController.popBackStack() })
    }
}

/*
 * Renders the history destination for one address, taking the address id from the back stack
 * entry's arguments.
 */
package com.quanetec.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quanetec.app.ui.history.HistoryScreen

internal class HistoryRouteContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // When the entry has no arguments bundle, the Elvis fallback gives 0L, so the screen is
        // asked for address 0 rather than failing.
        val addressId = backStackEntry.arguments?.getLong("addressId") ?: 0L
        HistoryScreen(addressId = addressId, onBack = { navController.popBackStack() })
    }
}

package com.quanetec.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.quanetec.app.data.PaidFeature
import com.quanetec.app.ui.map.WhereToWaitScreen

/**
 * Everything the "where to wait" feature adds to the app's navigation.
 */
object NavExtras {

    /**
     * Shared by the drawer entry, the intro target and the registered destination, so changing it
     * keeps all three in step.
     */
    private const val ROUTE = "where_to_wait"

    /** The drawer entry. */
    fun drawerEntry() = DrawerDest(
        route = ROUTE,
        label = "Where to wait",
        icon = Icons.Filled.Schedule,
        paidFeature = PaidFeature.WHERE_TO_WAIT,
    )

    /** Route the intro screen's button should lead to. */
    fun leadTarget() = ROUTE

    /**
     * Register the screen on the shared navigation graph, wrapped in the
     * Paid() gate for the WHERE_TO_WAIT feature.
     */
    fun register(builder: NavGraphBuilder, navController: NavHostController) {
        // Only the Paid gate, not the screen, is registered directly under ROUTE, so every entry
        // from the drawer or the intro button passes the WHERE_TO_WAIT check.
        builder.composable(ROUTE) {
            Paid(
                feature = PaidFeature.WHERE_TO_WAIT,
                navController = navController,
                // Back leaves the screen by popping the back stack.
                onBack = { navController.popBackStack() },
            ) {
                // Both back paths pop the same stack, so leaving from either the gate or the
                // screen returns to the previous destination.
                WhereToWaitScreen(onBack = { navController.popBackStack() })
            }
        }
    }
}

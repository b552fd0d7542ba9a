/*
 * Function object that pops one back stack entry each time it is called.
 */
package com.quanetec.app.ui

import androidx.navigation.NavHostController

internal class RouteBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}

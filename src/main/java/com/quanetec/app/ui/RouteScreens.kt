package com.quanetec.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quanetec.app.data.PaidFeature
import com.quanetec.app.ui.capture.CaptureReviewScreen
import com.quanetec.app.ui.capture.RecentOffersScreen
import com.quanetec.app.ui.insights.InsightsScreen
import com.quanetec.app.ui.log.LogScreen
import com.quanetec.app.ui.map.HeatmapScreen
import com.quanetec.app.ui.map.OfferSpeedScreen
import com.quanetec.app.ui.zone.ZoneEditorScreen

// The destinations of TipperNavHost's graph. The paid ones sit behind Paid, as NavExtras does for
// where_to_wait; Insights is a root screen, so its gate gets the menu rather than a back arrow.

@Composable
fun insightsScreen(navController: NavHostController, onMenu: () -> Unit) =
    Paid(PaidFeature.INSIGHTS, navController, onMenu = onMenu) {
        InsightsScreen(onMenu = onMenu, onOpen = { navController.navigate(it) })
    }

@Composable
fun AnimatedContentScope.setupGateScreen(navController: NavHostController, homeRoute: String, entry: NavBackStackEntry) =
    SetupGateRouteContent(navController, homeRoute)(this, entry)

@Composable
fun AnimatedContentScope.homeScreen(onMenu: () -> Unit, navController: NavHostController, entry: NavBackStackEntry) =
    HomeRouteContent(onMenu, navController)(this, entry)

@Composable
fun AnimatedContentScope.captureSetupScreen(navController: NavHostController, entry: NavBackStackEntry) =
    CaptureSetupRouteContent(navController)(this, entry)

@Composable
fun AnimatedContentScope.licenseScreen(navController: NavHostController, entry: NavBackStackEntry) =
    LicenseRouteContent(navController)(this, entry)

@Composable
fun AnimatedContentScope.cameraScreen(navController: NavHostController, entry: NavBackStackEntry) =
    CameraRouteContent(navController)(this, entry)

@Composable
fun zoneEditorScreen(navController: NavHostController) = ZoneEditorScreen(onBack = RouteBackAction(navController))

@Composable
fun captureReviewScreen(navController: NavHostController) = CaptureReviewScreen(onBack = RouteBackAction(navController))

@Composable
fun recentOffersScreen(navController: NavHostController) = RecentOffersScreen(onBack = RouteBackAction(navController))

@Composable
fun mapScreen(navController: NavHostController) {
    val back = RouteBackAction(navController)
    Paid(PaidFeature.TIP_MAP, navController, onBack = back) { HeatmapScreen(onBack = back) }
}

@Composable
fun offerSpeedScreen(navController: NavHostController) {
    val back = RouteBackAction(navController)
    Paid(PaidFeature.OFFER_SPEED, navController, onBack = back) { OfferSpeedScreen(onBack = back) }
}

@Composable
fun logScreen(navController: NavHostController) = LogScreen(onBack = RouteBackAction(navController))

@Composable
fun AnimatedContentScope.historyScreen(navController: NavHostController, entry: NavBackStackEntry) =
    HistoryRouteContent(navController)(this, entry)

package com.quanetec.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.quanetec.app.capture.AccessibilityStatus
import com.quanetec.app.data.Entitlements
import com.quanetec.app.data.PaidFeature
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.ui.common.UpdateNoticeOverlay
import com.quanetec.app.ui.common.LocalUpdateNoticeHeight
import com.quanetec.app.ui.common.reviewBadgeFlow
import com.quanetec.app.ui.upgrade.UpgradeScreen

private val DrawerEndSlotWidth = 28.dp

/**
 * Minimum-width, centered slot for a drawer row's trailing badge, so lock icons and
 * count badges line up down the drawer.
 */
@Composable
internal fun DrawerEndSlot(content: @Composable () -> Unit) {
    Box(modifier = Modifier.widthIn(min = DrawerEndSlotWidth), contentAlignment = Alignment.Center) { content() }
}

/**
 * The setup gate until capture is enabled; after that Insights when it is unlocked,
 * otherwise the orders-and-addresses home.
 */
fun startDestinationFor(captureEnabled: Boolean, insightsUnlocked: Boolean): String =
    when {
        // Capture is checked before the entitlement, so an unlocked Insights still routes through
        // setup while capture is off.
        !captureEnabled -> "setup_gate"
        insightsUnlocked -> "insights"
        else -> "home"
    }

@Composable
fun TipperNavHost() {
    val context = LocalContext.current
    val navController = rememberNavController()
    // The drawer is a plain in-Compose overlay rather than ModalNavigationDrawer.
    val drawerOpen = remember { mutableStateOf(false) }
    // Handed to the screens' menu buttons.
    val openDrawer = remember { { drawerOpen.value = true } }
    // Capture is assumed enabled here, so the home route never resolves to the setup gate.
    val homeRoute = remember { startDestinationFor(true, insightsUnlocked(context)) }
    // Height of the update notice, published by [UpdateNoticeOverlay].
    val noticeHeight = remember { mutableIntStateOf(0) }
    // Makes the shared notice height available to every screen below, including those inside the
    // NavHost.
    CompositionLocalProvider(LocalUpdateNoticeHeight provides noticeHeight) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Order matters: later children draw on top, so the notice sits above screens and the
            // drawer sits above both.
            AppNavHost(navController, openDrawer, homeRoute)
            UpdateNoticeOverlay(navController)
            DrawerOverlay(drawerOpen, navController, homeRoute)
        }
    }
}

/** Destinations and their transitions. */
@Composable
private fun AppNavHost(
    navController: NavHostController,
    onMenu: () -> Unit,
    homeRoute: String,
) {
    val context = LocalContext.current
    // Resolved once; not re-evaluated if the accessibility service changes mid-session.
    val startDestination = remember { startDestinationFor(AccessibilityStatus.isEnabled(context), insightsUnlocked(context)) }
    NavHost(
        navController = navController,
        startDestination = startDestination,
        enterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Start) },
        exitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Start) },
        popEnterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.End) },
        popExitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.End) },
    ) {
        composable("insights") { insightsScreen(navController, onMenu) }
        composable("setup_gate") { setupGateScreen(navController, homeRoute, it) }
        composable("home") { homeScreen(onMenu, navController, it) }
        composable("capture_setup") { captureSetupScreen(navController, it) }
        composable("license") { licenseScreen(navController, it) }
        composable("camera") { cameraScreen(navController, it) }
        composable("zone_editor") { zoneEditorScreen(navController) }
        composable("capture_review") { captureReviewScreen(navController) }
        composable("recent_offers") { recentOffersScreen(navController) }
        composable("map") { mapScreen(navController) }
        composable("offer_speed") { offerSpeedScreen(navController) }
        composable("log") { logScreen(navController) }
        composable(
            "history/{addressId}",
            arguments = listOf(navArgument("addressId") { type = NavType.LongType }),
        ) { historyScreen(navController, it) }
        // Registered last, after the built-in destinations, inside the same graph builder.
        NavExtras.register(this, navController)
    }
}

private fun insightsUnlocked(context: Context): Boolean =
    Entitlements.isUnlocked(context, PaidFeature.INSIGHTS)

/**
 * Renders [content] only when [feature] is unlocked for this device; otherwise an
 * inline upsell with an Upgrade action that opens the License screen.
 */
@Composable
fun Paid(
    feature: PaidFeature,
    navController: NavHostController,
    onBack: (() -> Unit)? = null,
    onMenu: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // Access is read on every recomposition rather than remembered, so a state change is picked up
    // as soon as this recomposes.
    val access = Entitlements.access(context, feature)
    // Every non-UNLOCKED access value shows the upsell, and that value is passed through so the
    // upgrade screen can tell the cases apart.
    if (access == Entitlements.Access.UNLOCKED) {
        content()
    } else {
        UpgradeScreen(
            feature = feature,
            access = access,
            onUpgrade = { navController.navigate("license") },
            onBack = onBack,
            onMenu = onMenu,
        )
    }
}

/**
 * The full-screen side drawer: scrim, sliding sheet with the destination list and
 * its lock/count badges, and the Help & community dialog.
 */
@Composable
private fun DrawerOverlay(
    drawerOpen: MutableState<Boolean>,
    navController: NavHostController,
    homeRoute: String,
) {
    val context = LocalContext.current
    val backStack by navController.currentBackStackEntryAsState()
    val showCommunity = remember { mutableStateOf(false) }

    val route = backStack?.destination?.route
    val pendingReviewCount by remember {
        reviewBadgeFlow(ServiceLocator.repository)
    }.collectAsStateWithLifecycle(initialValue = 0)
    // Offers seen within the last thirty days.
    val seenRecentOffersCount by remember {
        // Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, which is why the
        // first factor is a Long. An Int product would overflow. The cutoff is taken once, when
        // first remembered, so it does not advance while the drawer stays composed.
        val cutoff = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
        ServiceLocator.repository.seenOfferCount(cutoff)
    }.collectAsStateWithLifecycle(initialValue = 0)
    // listOfNotNull drops the extra entry when NavExtras supplies none, so the drawer list can be
    // shorter by one.
    val destinations = listOfNotNull(
        DrawerDest("insights", "Insights", Icons.Filled.Insights, paidFeature = PaidFeature.INSIGHTS),
        NavExtras.drawerEntry(),
        DrawerDest("map", "Tip map", Icons.Filled.Map, paidFeature = PaidFeature.TIP_MAP),
        DrawerDest("offer_speed", "Offer speed", Icons.Filled.Bolt, paidFeature = PaidFeature.OFFER_SPEED),
        DrawerDest("camera", "Proof camera", Icons.Filled.PhotoCamera),
        DrawerDest("home", "Orders and Addresses", Icons.AutoMirrored.Filled.List),
        DrawerDest("capture_review", "Review inbox", Icons.Filled.Inbox),
        DrawerDest("recent_offers", "Recent offers", Icons.Filled.LocalOffer),
        DrawerDest("community", "Help & community", Icons.Filled.Forum),
        DrawerDest("capture_setup", "Settings", Icons.Filled.Settings),
    )

    // Routes of paid destinations that are still locked; recomputed whenever the
    // drawer opens or closes.
    val drawerIsOpen = drawerOpen.value
    // Keyed on the open state, so an unlock made elsewhere shows up the next time the drawer opens
    // or closes. It is not re-checked while the drawer stays open.
    val lockedRoutes = remember(drawerIsOpen) {
        destinations.filter { dest -> dest.paidFeature?.let { !Entitlements.isUnlocked(context, it) } ?: false }
            .map { it.route }.toSet()
    }

    val open = drawerOpen.value
    // The scrim alpha and the sheet offset animate independently from the same open flag.
    val scrimAlpha by animateFloatAsState(targetValue = if (open) 0.45f else 0f, label = "scrim")
    val drawerWidth = 300.dp
    // The sheet slides in from off-screen at the left edge.
    val sideProgress by animateDpAsState(
        targetValue = if (open) 0.dp else -drawerWidth,
        label = "drawerX",
    )
    // Keyed on the state holder so the lambda is rebuilt only if a different holder is passed in.
    val closeDrawer = remember(drawerOpen) { { drawerOpen.value = false } }

    // Drawer navigation: closes the drawer and goes to [route] with [homeRoute] as the
    // root, so hopping between screens from the drawer doesn't build an ever-deepening stack.
    fun goTo(route: String) {
        // The drawer closes before navigating, so the slide-out runs during the screen transition.
        drawerOpen.value = false
        // Already on the back stack: just pop back to it.
        if (route == homeRoute && navController.popBackStack(homeRoute, inclusive = false)) {
            return
        }
        navController.navigate(route) {
            // launchSingleTop stops the same destination from being pushed twice when it is
            // already on top.
            launchSingleTop = true
            // popUpTo(homeRoute) keeps homeRoute and drops everything above it, so each drawer hop
            // leaves at most one screen above the root. If homeRoute is absent from the stack,
            // nothing is popped.
            popUpTo(homeRoute)
        }
    }

    // Back closes the drawer rather than popping a screen while it is open.
    BackHandler(enabled = open, onBack = closeDrawer)
    // Only composed while visible, so a closed drawer isn't a full-screen hit target.
    if (scrimAlpha > 0.001f) {
        // Any tap on the scrim closes the drawer.
        val scrimInteraction = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = scrimAlpha))
                .clickable(interactionSource = scrimInteraction, indication = null) { closeDrawer() }
        )
    }
    // The sheet is composed until the slide-out animation reaches fully off-screen, so the closing
    // slide stays visible. Once closed, it leaves the tree entirely.
    if (sideProgress > -drawerWidth) {
    Surface(
        modifier = Modifier
            .fillMaxHeight()
            .width(drawerWidth)
            .offset { IntOffset(sideProgress.roundToPx(), 0) },
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
        shadowElevation = 8.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .systemBarsPadding()
                .verticalScroll(rememberScrollState())
        ) {
            Text(
                "Tipper",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(start = 28.dp, end = 28.dp, top = 24.dp, bottom = 12.dp),
            )
            destinations.forEach { dest ->
                // A count takes precedence over the lock.
                val badge: (@Composable () -> Unit)? = when {
                    dest.route == "capture_review" && pendingReviewCount > 0 -> (@Composable {
                        DrawerEndSlot { Badge { Text(pendingReviewCount.toString()) } }
                    })
                    dest.route == "recent_offers" && seenRecentOffersCount > 0 -> (@Composable {
                        DrawerEndSlot { Badge { Text(seenRecentOffersCount.toString()) } }
                    })
                    dest.route in lockedRoutes -> (@Composable {
                        DrawerEndSlot { Icon(Icons.Filled.Lock, contentDescription = null) }
                    })
                    else -> null
                }
                NavigationDrawerItem(
                    label = { Text(dest.label) },
                    selected = dest.url == null && route == dest.route,
                    onClick = {
                        val url = dest.url
                        when {
                            // Help & community is matched by route before the URL check. It opens
                            // the in-app dialog and never navigates, because no "community"
                            // destination is registered.
                            dest.route == "community" -> {
                                closeDrawer()
                                showCommunity.value = true
                            }
                            url != null -> {
                                // Opens an external app for the URL. This runs before the drawer
                                // closes, so the close happens even while the other activity is
                                // starting.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                closeDrawer()
                            }
                            else -> goTo(dest.route)
                        }
                    },
                    modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                    icon = { Icon(dest.icon, contentDescription = null) },
                    badge = badge,
                )
            }
        }
    }
    }
    if (showCommunity.value) {
        val closeCommunity = remember { { showCommunity.value = false } }
        AlertDialog(
            onDismissRequest = closeCommunity,
            confirmButton = {
                TextButton(onClick = remember { { showCommunity.value = false } }) {
                    Text("Done")
                }
            },
            title = { Text("Help & community") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    Text("Ask a question, leave feedback, or follow Tipper.")
                    listOf(
                        "Email help & feedback" to "mailto:hello@app-support.example",
                        "Reddit · r/ExampleCommunity" to "https://www.reddit.com/r/ExampleCommunity/",
                        "TikTok · @examplehandle" to "https://www.tiktok.com/@examplehandle",
                        "Instagram · @examplehandle" to "https://www.instagram.com/examplehandle/",
                    ).forEach { (label, url) ->
                        TextButton(onClick = {
                            try {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            } catch (e: ActivityNotFoundException) {
                                // No app on this device can open the link; the dialog stays open.
                            }
                        }) {
                            Text(label)
                        }
                    }
                }
            },
        )
    }
}

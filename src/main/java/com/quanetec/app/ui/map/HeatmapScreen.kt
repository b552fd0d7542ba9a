package com.quanetec.app.ui.map

import android.graphics.Point
import android.preference.PreferenceManager
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quanetec.app.data.MapPoint
import com.quanetec.app.data.Money
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay

/** Starting zoom when the map first appears. */
internal const val START_ZOOM = 10.0

/** When all points share one location, zoom to about this level so you can see the area. */
internal const val SINGLE_POINT_ZOOM = 15.0

/** The furthest the map can zoom out. */
internal const val MIN_MAP_ZOOM = 5.0

/**
 * Centres and zooms the map onto [pts] if there are any. A single point can't
 * form a bounding box, so that case just jumps to a local zoom; otherwise the
 * map fits a slightly enlarged box around the points, zooming in no further
 * than [SINGLE_POINT_ZOOM].
 */
internal fun fitMapTo(map: MapView, pts: List<GeoPoint>) {
    if (pts.isEmpty()) return
    // Posted so the fit runs after the view has been laid out; before that it has no size to fit a
    // box into.
    map.post {
        // A lone point gives a zero-size box, so it gets a fixed zoom and centre instead of a fit.
        if (pts.size == 1) {
            map.controller.setZoom(SINGLE_POINT_ZOOM)
            map.controller.setCenter(pts[0])
        } else {
            // The box is scaled by 1.5 so edge points are not drawn on the border, and the max
            // zoom of SINGLE_POINT_ZOOM stops tightly grouped points zooming in too far.
            map.zoomToBoundingBox(
                BoundingBox.fromGeoPointsSafe(pts).increaseByScale(1.5f),
                false,
                0,
                SINGLE_POINT_ZOOM,
                null,
            )
        }
    }
}

/** Minimum span of average tips, in cents, passed to [heatScale]. */
private const val MIN_TIP_SPAN_CENTS = 200f

/**
 * Map of logged deliveries, shaded by average cash tip: osmdroid (OpenStreetMap)
 * base tiles plus a heat overlay ([HeatmapOverlay]).
 *
 * Tap a point to see its stats shown as a card at the bottom of the map; tap the
 * card to close it. The filter icon in the top bar opens a filter panel anchored
 * at the top left of the map.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HeatmapScreen(
    onBack: () -> Unit,
    viewModel: HeatmapViewModel = viewModel(),
) {
    val points by viewModel.points.collectAsStateWithLifecycle()
    val window by viewModel.window.collectAsStateWithLifecycle()
    val pts = points.orEmpty()
    val context = LocalContext.current
    val darkTheme = isSystemInDarkTheme()

    // Tapped point shown as a full-width read-only card at the bottom of the map; tap it to close.
    val selected = remember { mutableStateOf<MapPoint?>(null) }

    // The information dialog, prompted by the ⓘ icon in the top bar.
    val showInfo = remember { mutableStateOf(false) }

    // Filter overlay visibility — anchored at the top-left to avoid any layout jump.
    val showFilters = remember { mutableStateOf(false) }

    // Clear any open popup whenever the points change (filter edit, new delivery logged), so a
    // stale tip-point card never outlives the points it belonged to.
    LaunchedEffect(pts) {
        // Keyed on pts, so the card is also cleared when the list changes, not only on first
        // composition.
        selected.value = null
    }
    // The overlay only exists for a non-empty dataset with at least one known tip.
    val overlay = remember(pts) {
        if (pts.isNotEmpty()) {
            // The overlay is rebuilt only when pts changes; tipHeatPoints returns null when no
            // point has a known tip, so no overlay is added then.
            tipHeatPoints(pts, MIN_TIP_SPAN_CENTS)?.let { HeatmapOverlay(it, mode = HeatmapOverlay.Mode.VALUE) }
        } else {
            null
        }
    }
    // The MapView is built once, with osmdroid's user agent set before it can start fetching
    // tiles.
    val map = remember {
        // Configuration is loaded and the user agent set before the MapView is built, because the
        // view may start tile requests as soon as it exists.
        Configuration.getInstance().also { config ->
            config.load(context, PreferenceManager.getDefaultSharedPreferences(context))
            config.userAgentValue = context.packageName
        }
        MapView(context).also { mv ->
            mv.setTileSource(TileSourceFactory.MAPNIK)
            mv.setMultiTouchControls(true)
            mv.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            mv.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            mv.setMinZoomLevel(MIN_MAP_ZOOM)
            // darkTheme is read only when the map is first built, so a theme change while the
            // screen is shown does not restyle it.
            mv.applyTipperLook(darkTheme)
            mv.controller.setZoom(START_ZOOM)
        }
    }
    // Whether the map has already been fitted to the first dataset.
    val fitted = remember { booleanArrayOf(false) }
    // Ties the map's resume and pause to this composable, so tile loading stops when the screen
    // leaves composition.
    DisposableEffect(Unit) {
        map.onResume()
        onDispose {
            map.onPause()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Tipping Map") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { showFilters.value = !showFilters.value }) {
                        Icon(
                            imageVector = Icons.Filled.FilterList,
                            contentDescription = "Filter",
                            tint = if (showFilters.value) MaterialTheme.colorScheme.primary else LocalContentColor.current,
                        )
                    }
                    IconButton(onClick = { showInfo.value = true }) {
                        Icon(Icons.Filled.Info, contentDescription = "Help")
                    }
                },
            )
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            AndroidView(
                factory = { map },
                modifier = Modifier.fillMaxSize(),
                update = { mv ->
                    mv.overlays.removeAll { it is HeatmapOverlay || it is MapEventsOverlay }
                    overlay?.let { mv.overlays.add(it) }
                    // A tap selects the point drawn nearest to it on screen.
                    mv.overlays.add(
                        MapEventsOverlay(
                            object : MapEventsReceiver {
                                // The tap is turned into screen pixels so the nearest point is
                                // judged by on-screen distance, which follows the current zoom.
                                override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                                    val tap = mv.projection.toPixels(p, null)
                                    // With an empty list nothing is found, so a tap clears the
                                    // card.
                                    selected.value = nearestMapPoint(pts, tap.x.toFloat(), tap.y.toFloat(), mv)
                                    // Returning true consumes the tap so it does not reach
                                    // overlays below.
                                    return true
                                }

                                // Long presses are not handled and pass on to other overlays.
                                override fun longPressHelper(p: GeoPoint): Boolean = false
                            },
                        ),
                    )
                    // Fit the map to the first dataset only, so later updates keep the user's view.
                    if (!fitted[0] && pts.isNotEmpty()) {
                        fitted[0] = true
                        fitMapTo(mv, pts.map { GeoPoint(it.latitude, it.longitude) })
                    }
                    mv.invalidate()
                },
            )
            // Filter panel anchored at the top-left — toggled by the top-bar filter icon.
            Box(Modifier.align(Alignment.TopStart).padding(12.dp)) {
                AnimatedVisibility(visible = !showFilters.value) {
                    filterToggleContent(showFilters, window)
                }
                AnimatedVisibility(visible = showFilters.value) {
                    filterPanelContent(window = window, model = viewModel)
                }
            }

            // The empty-state card, when present, takes the place of the detail card.
            val emptyState = tipMapEmptyState(points, window)

            if (emptyState != null) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp),
                    shape = MaterialTheme.shapes.medium,
                    tonalElevation = 3.dp,
                    shadowElevation = 2.dp,
                ) {
                    Text(
                        text = emptyState,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.headlineSmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                    )
                }
            } else if (pts.isNotEmpty()) {
                // Details of the selected point, at the bottom-centre of the map.
                val sel = selected.value
                // The card is shown even with no selection, holding an empty string until a point
                // is tapped.
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(12.dp)
                        .clickable { selected.value = null },
                    shape = MaterialTheme.shapes.small,
                    tonalElevation = 3.dp,
                    shadowElevation = 2.dp,
                ) {
                    Text(
                        text = sel?.let { mapPointDetail(it) } ?: "",
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }
        }
    }
    if (showInfo.value) {
        AlertDialog(
            onDismissRequest = { showInfo.value = false },
            confirmButton = {
                TextButton(
                    onClick = { showInfo.value = false },
                ) {
                    Text("Got it")
                }
            },
            title = { Text("How this works") },
            text = {
                Text(
                    "The map is shaded by average cash tip. Stops drawn in warm amber were " +
                        "paid more; cool blue-violet less. " +
                        "Tap any point for its average tip, how many drops and how many were " +
                        "tipped. Tap the card to close it. " +
                        "Use the filter to choose the date window.",
                )
            },
        )
    }
}

/**
 * Heat points for every map point with a known average tip, each weighted by where its
 * tip sits on the shared [heatScale]; null when no point has a known tip.
 */
fun tipHeatPoints(points: List<MapPoint>, minSpan: Float): List<HeatPoint>? {
    // Points with no known average tip are dropped here and never add to the scale.
    val tipped = points.mapNotNull { p -> p.averageTipCents?.let { p to it } }
    if (tipped.isEmpty()) return null
    // One shared scale means every weight is relative to the same tip range; minSpan keeps that
    // range from shrinking below the given width when tips are close together.
    val scale = heatScale(tipped.map { it.second }, minSpan)
    return tipped.map { (p, cents) -> HeatPoint(p.latitude, p.longitude, scale.rel(cents.toFloat())) }
}

/** One-line summary of a tapped point: average tip, delivery count and tipped counts. */
fun mapPointDetail(p: MapPoint): String {
    val avg = p.averageTipCents?.let { Money.formatCents(it) } ?: "not known"
    // Deliveries whose tip state is not recorded, e.g. 5 deliveries with 3 known gives 2 not
    // known.
    val unknown = p.deliveries - p.knownTippedCount
    val tippedText = when {
        // With no known tips the counts mean nothing, so only that fact is shown.
        p.knownTippedCount == 0 -> "tip not known"
        unknown > 0 -> "${p.tippedCount} tipped \u00b7 $unknown with tip not known"
        else -> "${p.tippedCount} tipped"
    }
    // Singular only for exactly one; zero reads "0 deliveries".
    val deliveriesText = "${p.deliveries} ${if (p.deliveries == 1) "delivery" else "deliveries"}"
    return "Avg tip $avg \u00b7 $deliveriesText \u00b7 $tippedText \u00b7 tap here to close"
}

/** The point whose screen position on [map] lies closest to ([x], [y]), or null if [points] is empty. */
private fun nearestMapPoint(points: List<MapPoint>, x: Float, y: Float, map: MapView): MapPoint? {
    val projection = map.projection
    // One Point is reused for every projection, so the loop does not allocate one per point.
    val px = Point()
    var best: MapPoint? = null
    // Starts at the largest float so the first point is always taken.
    var bestDist = Float.MAX_VALUE
    for (p in points) {
        projection.toPixels(GeoPoint(p.latitude, p.longitude), px)
        val dx = px.x - x
        val dy = px.y - y
        // Squared distance is enough to compare and avoids a square root; e.g. dx 3, dy 4 gives
        // 25.
        val dist = dx * dx + dy * dy
        // Strict less-than keeps the earlier point when two are equally close.
        if (dist < bestDist) {
            best = p
            bestDist = dist
        }
    }
    return best
}

package com.quanetec.app.ui.map

import android.graphics.Color
import android.preference.PreferenceManager
import android.view.View
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quanetec.app.capture.LocationStatus
import com.quanetec.app.data.OfferCapture
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView

/** Minimum span of the wait-per-offer colour scale, in seconds (as on the where-to-wait map). */
private const val MIN_WAIT_SPAN_SECONDS = 180f

/**
 * Offer speed: areas coloured by how long you waited per offer, big pins on the areas with enough
 * offers, ⊘ on long waits with no offer, and a dot per offer (parked, driving, no speed), filtered
 * by time window and day part.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OfferSpeedScreen(
    onBack: () -> Unit,
    viewModel: OfferSpeedViewModel = viewModel(),
) {
    val window by viewModel.window.collectAsStateWithLifecycle()
    val dayPart by viewModel.dayPart.collectAsStateWithLifecycle()
    val areasLoaded by viewModel.areas.collectAsStateWithLifecycle()
    val waiting by viewModel.waitingOffers.collectAsStateWithLifecycle()
    val driving by viewModel.drivingOffers.collectAsStateWithLifecycle()
    val unknown by viewModel.unknownOffers.collectAsStateWithLifecycle()
    val areas = areasLoaded ?: WaitAreas()
    val context = LocalContext.current
    val density = context.resources.displayMetrics.density
    val dark = isSystemInDarkTheme()
    val showInfo = remember { mutableStateOf(false) }
    val showDriving = remember { mutableStateOf(false) }
    // Only an area is ever picked here; the spot and thin picks stay empty.
    val pickedSpot = remember { mutableStateOf<Int?>(null) }
    val pickedThin = remember { mutableStateOf<Int?>(null) }
    val pickedArea = remember { mutableStateOf<AreaWait?>(null) }
    LaunchedEffect(areas) { ClearPicksAction(pickedSpot, pickedThin, pickedArea)() }

    val scale = remember(areas) {
        if (areas.measured.isEmpty()) null
        else heatScale(areas.measured.map { it.colourSeconds }, MIN_WAIT_SPAN_SECONDS)
    }
    val heatOverlay = remember(areas) {
        scale?.let { s ->
            HeatmapOverlay(
                areas.measured.map { HeatPoint(it.latitude, it.longitude, areaHeatWeight(it, s)) },
                mode = HeatmapOverlay.Mode.VALUE,
            )
        }
    }
    val rated = rateableAreas(areas)
    val parkedPoints = geoPoints(waiting)
    val drivingPoints = geoPoints(driving)
    val unknownPoints = geoPoints(unknown)

    val map = remember {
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
            mv.applyTipperLook(dark)
            mv.controller.setZoom(START_ZOOM)
        }
    }
    val fitted = remember { booleanArrayOf(false) }
    DisposableEffect(Unit) {
        map.onResume()
        onDispose { map.onPause() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Offer speed") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { showInfo.value = true }) {
                        Icon(Icons.Filled.Info, contentDescription = "Help")
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                TimeWindow.entries.forEach { w ->
                    FilterChip(selected = w == window, onClick = { viewModel.setWindow(w) }, label = { Text(w.label) })
                }
            }
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                DayPart.entries.forEach { p ->
                    FilterChip(selected = p == dayPart, onClick = { viewModel.setDayPart(p) }, label = { Text(p.label) })
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                AndroidView(
                    factory = { map },
                    modifier = Modifier.fillMaxSize(),
                    update = { mv ->
                        mv.overlays.clear()
                        heatOverlay?.let { mv.overlays.add(it) }
                        if (areas.dead.isNotEmpty()) {
                            mv.overlays.add(DeadSpotMarkers(areas.dead.map { GeoPoint(it.latitude, it.longitude) }, density))
                        }
                        val dotZoom = THIN_PLACES_MIN_ZOOM
                        if (unknownPoints.isNotEmpty()) mv.overlays.add(DotOverlay(unknownPoints, density, Color.GRAY, dotZoom))
                        if (parkedPoints.isNotEmpty()) mv.overlays.add(DotOverlay(parkedPoints, density, Color.WHITE, dotZoom))
                        if (showDriving.value && drivingPoints.isNotEmpty()) {
                            mv.overlays.add(DotOverlay(drivingPoints, density, Color.rgb(255, 152, 0), dotZoom))
                        }
                        if (scale != null && rated.isNotEmpty()) {
                            mv.overlays.add(
                                BigPins(
                                    rated.map { GeoPoint(it.latitude, it.longitude) },
                                    rated.map { formatWait(it.avgWaitSeconds) },
                                    rated.map { null },
                                    rated.map { PinColourRamp(areaHeatWeight(it, scale)) ?: NEUTRAL_PIN },
                                    density,
                                ),
                            )
                        }
                        pickedArea.value?.let { a ->
                            mv.overlays.add(WaitSpotMarkers(areas.tappable.map { GeoPoint(it.latitude, it.longitude) }, density))
                            mv.overlays.add(InspectOverlay(GeoPoint(a.latitude, a.longitude), density))
                        }
                        if (areas.tappable.isNotEmpty()) {
                            mv.overlays.add(
                                TapOverlay(WaitTapHandler(emptyList(), emptyList(), areas.tappable, pickedSpot, pickedThin, pickedArea)),
                            )
                        }
                        val all = areas.tappable.map { GeoPoint(it.latitude, it.longitude) } + parkedPoints + unknownPoints + drivingPoints
                        if (!fitted[0] && areasLoaded != null && all.isNotEmpty()) {
                            fitted[0] = true
                            fitMapTo(mv, all)
                        }
                        mv.invalidate()
                    },
                )
                val card = offerSpeedEmptyState(
                    areasLoaded, waiting, driving, unknown, window, dayPart, LocationStatus.hasBackground(context),
                )
                val picked = pickedArea.value
                if (card != null) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(24.dp)
                            .then(if (card.opensAppInfo) Modifier.clickable { LocationStatus.openAppSettings(context) } else Modifier),
                        shape = MaterialTheme.shapes.medium,
                        tonalElevation = 3.dp,
                        shadowElevation = 2.dp,
                    ) {
                        Text(card.text, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
                    }
                } else if (picked != null) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(12.dp)
                            .clickable(onClick = ClearPicksAction(pickedSpot, pickedThin, pickedArea)),
                        shape = MaterialTheme.shapes.small,
                        tonalElevation = 3.dp,
                        shadowElevation = 2.dp,
                    ) {
                        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                            val dead = picked.kind == AreaKind.DEAD
                            Text(
                                if (dead) noOfferHeadline(picked.exposureSeconds, picked.samples)
                                else areaSpeedHeadline(picked.events, picked.exposureSeconds, picked.avgWaitSeconds),
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                if (dead) noOfferDetail(areas.typicalOfferWaitSeconds ?: 0.0)
                                else offerSpeedAreaNote(picked.events, picked.exposureSeconds, picked.censored),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
            if (areasLoaded != null && waiting != null && driving != null && unknown != null) {
                val d = drivingPoints.size
                val p = parkedPoints.size
                val u = unknownPoints.size
                Surface(tonalElevation = 2.dp, modifier = Modifier.fillMaxWidth().clickable { showDriving.value = !showDriving.value }) {
                    Text(
                        when {
                            heatOverlay != null -> offerSpeedBarLine(d, p, u, showDriving.value, true)
                            areas.noStaySamples > 0 -> noStayBarLine(areas.noStaySamples, d, p, u, showDriving.value)
                            areas.unmappedSamples > 0 -> unmappedBarLine(areas.unmappedSamples)
                            else -> offerSpeedBarLine(d, p, u, showDriving.value, false)
                        },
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
            confirmButton = { TextButton(onClick = { showInfo.value = false }) { Text("Got it") } },
            title = { Text("How this works") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        offerSpeedQuickAnswer(
                            rated.isNotEmpty(), parkedPoints.isNotEmpty(), drivingPoints.isNotEmpty(),
                            unknownPoints.isNotEmpty(), areas.dead.isNotEmpty(),
                        ),
                    )
                    Text(heatRangeDetail())
                    Text(colourWeighsOffersSentence())
                    Text(DRIVE_AWAY_SENTENCE)
                    listOf(unmappedInfoLine(areas.unmappedSamples), noStayInfoLine(areas.noStaySamples))
                        .filter { it.isNotEmpty() }
                        .forEach { Text(it) }
                }
            },
        )
    }
}

/** The offers that carry a location, as map points. */
private fun geoPoints(offers: List<OfferCapture>?): List<GeoPoint> =
    offers.orEmpty().mapNotNull { o -> o.latitude?.let { lat -> o.longitude?.let { GeoPoint(lat, it) } } }

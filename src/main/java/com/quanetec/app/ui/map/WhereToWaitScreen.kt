/*
 * Draws the tracked-waits board on an osmdroid map and explains it in text. WhereToWaitScreen
 * collects the board and the area waits from the view model, splits the board's spots into ranked
 * pins and thin dots, and rebuilds every map overlay on each update. A tap picks the nearest pin,
 * dot or area centre, and that single selection drives the bottom card. While a selection is open,
 * a coroutine polls the phone's last known fix, and standingState decides whether the phone is
 * inside the picked place. The other functions turn the same view, spots and areas into the
 * sentences, colours and labels the screen shows.
 */
package com.quanetec.app.ui.map

import android.Manifest
import android.animation.ArgbEvaluator
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.View
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quanetec.app.capture.LocationStatus
import com.quanetec.app.data.Money
import com.quanetec.app.ui.capture.rememberSetupStatus
import com.quanetec.app.ui.insights.SpotConfidence
import com.quanetec.app.ui.insights.WaitSpot
import com.quanetec.app.ui.insights.WhereToWaitView
import com.quanetec.app.ui.insights.leaderIndex
import com.quanetec.app.ui.insights.spotLabel
import kotlinx.coroutines.delay
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * The tracked-waits board as pins on an OpenStreetMap layer, over the heatmap
 * of how long you waited per offer in each area. No filter controls: the screen
 * always covers the last 30 days, all day.
 */

// Thin places are not ranked, so they never compete for the labels.
const val MAX_MAP_LABELS = 4

/**
 * Meters in one degree of latitude; standingState uses it for the spot radius and metersBetween
 * uses it for flat distances.
 */
private const val METERS_PER_DEGREE_LAT = 111_320.0

// Below this many offers a spot's pay per offer is not shown.
const val MIN_WEIGHT_FOR_PER_OFFER = 2.0

/**
 * Screen entry point. pickedSpot and pickedThin are indices into the ranked and thin lists, which
 * are rebuilt on every recomposition, so they stay meaningful only while the board is unchanged;
 * the reset effect below enforces that.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WhereToWaitScreen(
    onBack: () -> Unit,
    viewModel: WhereToWaitViewModel = viewModel(),
) {
    val board by viewModel.board.collectAsStateWithLifecycle()
    val areasLoaded by viewModel.areas.collectAsStateWithLifecycle()
    // Both flows must have delivered before the camera fit and the place card run; while either is
    // still null the screen stays in its loading state.
    val loaded = areasLoaded != null && board != null
    // Until areas arrive, a default WaitAreas lets the heat, legend and info code read it without
    // null checks.
    val areas = areasLoaded ?: WaitAreas()
    val setupStatus by rememberSetupStatus()
    val context = LocalContext.current
    // Pixels per dp, used to turn the marker label size from dp into pixels.
    val density = context.resources.displayMetrics.density
    val dark = isSystemInDarkTheme()
    var showInfo by remember { mutableStateOf(false) }
    // One selection at a time: a pin, a thin place's dot, or an area.
    var pickedSpot by remember { mutableStateOf<Int?>(null) }
    var pickedThin by remember { mutableStateOf<Int?>(null) }
    var pickedArea by remember { mutableStateOf<AreaWait?>(null) }
    // Any selection belongs to one calculation. If the board or areas are cleared
    // or replaced, old card text must not contradict the newly drawn pins and cells.
    LaunchedEffect(board, areas) {
        pickedSpot = null
        pickedThin = null
        pickedArea = null
    }
    val view = board
    // ranked and thin split view.spots by the ranked flag and keep their order; both are empty
    // when the board has not loaded.
    val ranked = rankedSpots(view)
    val thin = thinPlaces(view)
    // A selected place's readout is about a fixed point, but a fixed point
    // can never say whether the phone is standing in it. Read position while
    // the card is open and compare — a throwaway reading, never stored.
    var standing by remember { mutableStateOf(StandingState.ELSEWHERE) }
    // This effect restarts whenever the selection or the view changes. The restart cancels the
    // previous polling loop inside its delay, so only one loop runs and it always targets the
    // current pick.
    LaunchedEffect(pickedSpot, pickedThin, pickedArea, view) {
        // The target follows the card's precedence: a pin, then a dot, then an area. An index that
        // no longer fits its list yields null, and the effect returns after setting ELSEWHERE.
        val target: Pair<Double, Double> = when {
            pickedSpot != null ->
                ranked.getOrNull(pickedSpot!!)?.let { it.latitude to it.longitude }
            pickedThin != null ->
                thin.getOrNull(pickedThin!!)?.let { it.latitude to it.longitude }
            pickedArea != null ->
                pickedArea!!.let { it.latitude to it.longitude }
            else -> null
        } ?: run { standing = StandingState.ELSEWHERE; return@LaunchedEffect }
        // Poll at a quarter of the time allowed for a fix to stay fresh, within 5–60 s.
        val intervalMillis =
            ((((view?.cellDegrees ?: 0.0) * 111_320 / 2 / 4.0) * 1000).toLong() / 4)
                .coerceIn(5_000L, 60_000L)
        // With cellDegrees 0.01 the radius is about 557 m and a fix may be about 139 s old, so the
        // poll runs every ~35 s. A missing view gives 0, which coerces up to 5 s.
        while (true) {
            // Each pass takes a new reading and recomputes from scratch; nothing is kept between
            // passes, so a lost permission or an aged fix shows on the next pass.
            standing = standingState(
                readFix(context), LocationStatus.hasForeground(context),
                target.first, target.second, view?.cellDegrees ?: 0.0,
                SystemClock.elapsedRealtimeNanos())
            delay(intervalMillis)
        }
    }
    // Without canSpeak no pins are drawn or tappable, and the camera fit uses only the dots and areas.
    val speaking = view?.canSpeak == true
    // Pins exist only when the board can speak. An empty list also means the tap handler never
    // chooses a pin.
    val spotPoints: List<GeoPoint> =
        if (speaking) ranked.map { GeoPoint(it.latitude, it.longitude) } else emptyList()
    val thinPoints = thin.map { GeoPoint(it.latitude, it.longitude) }
    // Recomputed only when areas change. It is null when no area has been measured, which also
    // turns off the heat layer, the area crosses and area taps.
    val waitScale = remember(areas) {
        if (areas.measured.isEmpty()) null
        else heatScale(areas.measured.map { it.colourSeconds }, 180f)
    }
    // One heat point per measured area, each weighted against the scale built above.
    val heatOverlay = remember(areas) {
        waitScale?.let { scale ->
            HeatmapOverlay(
                areas.measured.map { HeatPoint(it.latitude, it.longitude, areaHeatWeight(it, scale)) },
                mode = HeatmapOverlay.Mode.VALUE,
            )
        }
    }
    // Built once while the screen stays in composition and handed to AndroidView's factory. The
    // osmdroid configuration is loaded before the view is created, so the tile source and user
    // agent are in place for the first tile request.
    val mapView = remember {
        val config = Configuration.getInstance()
        config.load(context, PreferenceManager.getDefaultSharedPreferences(context))
        // The user agent sent with tile downloads is the app's package name.
        config.userAgentValue = context.packageName
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // The built-in zoom buttons are hidden. Multi-touch pinch is the only zoom input,
            // bounded below at level 5.
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            setMinZoomLevel(5.0)
            applyTipperLook(dark)
            controller.setZoom(10.0)
        }
    }
    // Whether the camera has been fitted to the data yet; a plain array so
    // setting it does not recompose.
    val fitted = remember { booleanArrayOf(false) }
    // Keyed on Unit, so the map resumes once when the screen enters composition and pauses once
    // when it leaves.
    DisposableEffect(Unit) {
        mapView.onResume()
        onDispose {
            mapView.onPause()
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Where to wait tonight") },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("Back") }
                },
                actions = {
                    TextButton(onClick = { showInfo = true }) {
                        Text("ⓘ")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                tonalElevation = 2.dp,
            ) {
                Text(
                    boardSentence(view, ranked),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // update runs after the view is created and again whenever state it reads changes,
                // so it rebuilds the overlay list from nothing each time. The heat layer is added
                // first so it lies under the crosses, dots and pins added after it.
                AndroidView(
                    factory = { mapView },
                    modifier = Modifier.fillMaxSize(),
                    update = { map ->
                        map.overlays.clear()
                        heatOverlay?.let { map.overlays.add(it) }
                        // Taps select whichever pin, dot or area centre is closest.
                        map.overlays.add(MapEventsOverlay(object : MapEventsReceiver {
                            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                                // Each candidate's distance is measured to the tapped point. An
                                // empty list gives MAX_VALUE, so that kind never wins.
                                val spotIndex = nearestIndex(spotPoints, p)
                                val thinIndex = nearestIndex(thinPoints, p)
                                val area = if (waitScale != null) nearestArea(areas.measured, p) else null
                                val spotMeters = spotIndex?.let { metersTo(spotPoints[it], p) } ?: Float.MAX_VALUE
                                val thinMeters = thinIndex?.let { metersTo(thinPoints[it], p) } ?: Float.MAX_VALUE
                                val areaMeters = area?.let { metersTo(GeoPoint(it.latitude, it.longitude), p) }
                                    ?: Float.MAX_VALUE
                                // Ties go to the pin, then the dot, then the area, because each
                                // check uses less-or-equal against the later kinds. For example, a
                                // pin and an area centre both 40 m away select the pin.
                                val spotPick = spotIndex?.takeIf { spotMeters <= thinMeters && spotMeters <= areaMeters }
                                val thinPick = if (spotPick == null) thinIndex?.takeIf { thinMeters <= areaMeters } else null
                                pickedSpot = spotPick
                                pickedThin = thinPick
                                // If all three lists are empty, every selection becomes null, so a
                                // tap on bare map closes the card.
                                pickedArea = if (spotPick == null && thinPick == null) area else null
                                // Returning true consumes the tap.
                                return true
                            }

                            // Long presses are not consumed and pass on to other overlays.
                            override fun longPressHelper(p: GeoPoint): Boolean = false
                        }))
                        fun label(point: GeoPoint, text: String, background: Int, foreground: Int): Marker =
                            Marker(map).apply {
                                position = point
                                setTextLabelBackgroundColor(background)
                                setTextLabelForegroundColor(foreground)
                                setTextLabelFontSize((12 * density).toInt())
                                setTextIcon(text)
                                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                                // Selection is handled by the tap overlay above.
                                setOnMarkerClickListener { _, _ -> false }
                            }
                        if (heatOverlay != null) {
                            // A cross at the centre of each measured area, drawn only when the
                            // heat layer exists.
                            areas.measured.forEach { area ->
                                map.overlays.add(label(GeoPoint(area.latitude, area.longitude), "\uFF0B",
                                    Color.TRANSPARENT, Color.DKGRAY))
                            }
                        }
                        thinPoints.forEach { point ->
                            map.overlays.add(label(point, "\u25CF", Color.TRANSPARENT, Color.DKGRAY))
                        }
                        val colours = pinColours(view, ranked, waitScale, null)
                        val names = labelledNames(view, ranked)
                        spotPoints.forEachIndexed { index, point ->
                            val minutes = Math.round(spotSecondsPerOffer(ranked[index]) / 60.0)
                            map.overlays.add(label(point, "$minutes min", colours[index], Color.WHITE).apply {
                                // The title is the spot's nearest name for labelled spots and null
                                // for the rest.
                                title = names.getOrNull(index)
                            })
                        }
                        if (loaded && !fitted[0]) {
                            // The single fit frames every pin, dot and area centre together.
                            val all = spotPoints + thinPoints + areas.measured.map { GeoPoint(it.latitude, it.longitude) }
                            if (all.isNotEmpty()) {
                                fitted[0] = true
                                // Passing false jumps straight to the box without animating.
                                map.zoomToBoundingBox(BoundingBox.fromGeoPoints(all), false)
                            }
                        }
                        map.invalidate()
                    },
                )
                // One place explains every absent-data state.
                val card = whereToWaitEmptyState(
                    areasLoaded,
                    board,
                    spotPoints.isNotEmpty() || thinPoints.isNotEmpty(),
                    setupStatus.backgroundLocation,
                )
                // When whereToWaitEmptyState returns a card, it replaces the place card entirely.
                // A card that opens app info turns the whole surface into a link to the app's
                // settings.
                if (card != null) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(24.dp)
                            .then(if (card.opensAppInfo) Modifier.clickable {
                                LocationStatus.openAppSettings(context)
                            } else Modifier),
                        shape = MaterialTheme.shapes.medium,
                        tonalElevation = 3.dp,
                        shadowElevation = 2.dp,
                    ) {
                        Text(
                            card.text,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        )
                    }
                } else if (loaded) {
                    // Only show the place card once both views have loaded.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(12.dp)
                            .clickable {
                                // Tapping anywhere on the card clears the selection. Through the
                                // polling effect's keys, that also stops the location polling.
                                pickedSpot = null
                                pickedThin = null
                                pickedArea = null
                            },
                        shape = MaterialTheme.shapes.small,
                        tonalElevation = 3.dp,
                        shadowElevation = 2.dp,
                    ) {
                        Column(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            val spotIndex = pickedSpot
                            val thinIndex = pickedThin
                            val area = pickedArea
                            // Uses the same precedence as the tap handler and the polling effect.
                            // With nothing selected, the card shows the timing note and the
                            // legend.
                            when {
                                spotIndex != null -> SpotCard(ranked, spotIndex, standing, context)
                                thinIndex != null ->
                                    thin.getOrNull(thinIndex)?.let { ThinCard(it, standing, context) }
                                area != null -> AreaCard(area, standing, context)
                                else -> {
                                    // Left out when boardTiming returns null.
                                    boardTiming(view)?.let {
                                        Text(it, style = MaterialTheme.typography.labelSmall)
                                    }
                                    Legend(areas, speaking, thinPoints.size)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog text is built from the same ranked, thin and area data the map draws, so its
    // sentences mention only layers that exist.
    if (showInfo) {
        AlertDialog(
            onDismissRequest = { showInfo = false },
            confirmButton = {
                TextButton(onClick = { showInfo = false }) {
                    Text("Close")
                }
            },
            title = { Text("Where to wait tonight") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                ) {
                    // The answer and the "how I read this" rules appear together.
                    Text(
                        whereToWaitQuickAnswer(
                            areas.measured.isNotEmpty(),
                            ranked.isNotEmpty(),
                            thin.isNotEmpty()),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
                    Text(infoBody(view, areas), style = MaterialTheme.typography.bodyMedium)
                }
            },
        )
    }
}

/**
 * Headline for a highlighted spot. onWage selects the wording for pay per hour including the
 * drive; otherwise the wording is pay per hour of waiting.
 */
fun whereToWaitLeaderSentence(onWage: Boolean): String =
    if (onWage)
        "One spot has paid more for your time, counting the drive, than your average across every place you've stayed put."
    else
        "Offers at one spot have been worth more per hour of waiting than your average across every place you've stayed put."

/**
 * Uses the same split as the leader sentence. The info dialog uses it to explain why a highlighted
 * pin can show a longer wait.
 */
fun highlightedSpotSentence(onWage: Boolean): String =
    if (onWage)
        "When one spot is highlighted, it's the one that has paid more for your time, counting the drive. " +
            "It can show a longer wait per offer than other pins, because pins print the wait per offer " +
            "and are coloured by wait speed, not by pay."
    else
        "When one spot is highlighted, it's the one whose offers have been worth more per hour of waiting. " +
            "It can show a longer wait per offer than other pins when its offers paid more each, because " +
            "pins print the wait per offer and are coloured by wait speed, not by pay."

/**
 * Checks run in order: still loading, an abstention message from the view, no ranked spot, then
 * one sentence per confidence level. An abstention therefore always wins over the counts.
 */
fun boardSentence(view: WhereToWaitView?, ranked: List<WaitSpot>): String {
    if (view == null) return "Reading your tracked waits…"
    view.abstention?.let { return it }
    if (ranked.isEmpty()) return "No spot has enough history to rate yet."
    val hours = String.format("%.1f", view.totalWaitHours)
    // Both totals are shown only when the all-waits total is positive and not below the mapped
    // total. For example, 12.34 and 20.0 read "12.3 of your 20.0 h of waiting"; otherwise the text
    // is just "12.3 h".
    val waited = if (view.allWaitHours > 0.0 && view.allWaitHours >= view.totalWaitHours) {
        "$hours of your ${String.format("%.1f", view.allWaitHours)} h of waiting"
    } else {
        "$hours h"
    }
    // The band is fixed at 10 percent rather than read from the view.
    val band = String.format("%.0f%%", 10.0)
    val onWage = view.onWageBasis
    return when (view.confidence) {
        SpotConfidence.DIFFERENTIATED -> whereToWaitLeaderSentence(onWage)
        SpotConfidence.EQUIVALENT ->
            if (onWage)
                "These spots have paid about the same for your time — each within $band " +
                    "of their combined rate. Where you wait hasn't mattered much."
            else
                "Offers here have paid about the same per hour of waiting — each spot within $band " +
                    "of their combined rate. Where you wait hasn't mattered much."
        // The count comes from ranked.size: 1 reads "1 spot, not yet to highlight it" and 3 reads
        // "3 spots, not yet to highlight one".
        SpotConfidence.UNKNOWN ->
            "No spot highlighted yet — you stayed put for $waited: enough to map " +
                if (ranked.size == 1) "1 spot, not yet to highlight it."
                else "${ranked.size} spots, not yet to highlight one."
    }
}

/**
 * Returns null without a view or timing, and also while confidence is UNKNOWN, matching the board
 * sentence that says nothing is highlighted yet.
 */
fun boardTiming(view: WhereToWaitView?): String? {
    val timing = view?.timing ?: return null
    if (view.confidence == SpotConfidence.UNKNOWN) return null
    return "Most of this comes from your ${timing.partName}s — ${timing.visits} of ${timing.totalVisits} " +
        "stops — so read these figures as what your ${timing.partName}s have paid, not your whole day."
}

/**
 * Full readout for a ranked spot. An index outside the list returns without drawing, which leaves
 * the card's column empty.
 */
@Composable
private fun SpotCard(
    ranked: List<WaitSpot>,
    index: Int,
    standing: StandingState,
    context: Context,
) {
    val spot = ranked.getOrNull(index) ?: return
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        StandingLead(standing)
        val wage = spot.wageCentsPerHour
        // When the spot has a wage figure, it becomes the headline and the offer-flow line moves
        // to the detail row. Without one, the offer-flow line is the headline, so it never appears
        // twice.
        val lead = wage?.let {
            "About ${Money.formatCents(it.toInt())} an hour of your time here, " +
                "counting your waiting and the time to drive each delivery (estimated)"
        } ?: offerFlowLine(spot)
        Text(
            lead,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(spotLabel(spot), style = MaterialTheme.typography.labelMedium)
        // --- Offer interval + pay context ---
        val interval = offerIntervalPhrase(spot)
        Text(
            buildString {
                append(interval)
                // Below the minimum weight, the per-offer pay is withheld. At or above it, pay is
                // earned cents over offer weight, so 2400 cents over 3.0 offers gives 800 cents.
                if (spot.offerWeight >= MIN_WEIGHT_FOR_PER_OFFER) {
                    append(", worth about ")
                    append(Money.formatCents((spot.earnedCents / spot.offerWeight).toInt()))
                    append(" each")
                } else {
                    append(" — too few so far to say what a typical offer here pays")
                }
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        // --- Wait + spell caption ---
        val waitStr = String.format("%.1f", spot.waitSeconds / 3600.0)
        // Hours come from seconds with one decimal, so 5400 s reads "1.5 h".
        val evidence = buildString {
            append("You stayed put here $waitStr h over ")
            append("${spot.spells} ${if (spot.spells == 1) "wait" else "waits"}")
            // The note about waits with no offer appears only when at least one such wait exists.
            if (spot.censoredSpells > 0) {
                append(" — that time includes ${spot.censoredSpells} ")
                append("${if (spot.censoredSpells == 1) "wait" else "waits"} when no offer came here")
            }
            append(" · tap here to close")
        }
        Text(
            evidence,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // --- Detail row ---
        val offerCount = Math.round(spot.offerWeight).toInt()
        // Offer weight is rounded to a whole count for display, so 2.6 reads "3 offers"; exactly 1
        // takes the singular.
        val detailTail = "$offerCount ${if (offerCount == 1) "offer" else "offers"} reached you here"
        val detail = if (wage != null) {
            "Detail: ${offerFlowLine(spot).replaceFirstChar { it.lowercase() }} · $detailTail"
        } else {
            "Detail: $detailTail"
        }
        Text(
            detail,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        StandingNote(standing, context)
    }
}

/**
 * Readout for a place below the ranking threshold. It shows spells and hours only, never pay or
 * offer figures.
 */
@Composable
private fun ThinCard(
    spot: WaitSpot,
    standing: StandingState,
    context: Context,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        StandingLead(standing)
        Text(
            spotLabel(spot),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // Waits still missing before the spot can be rated.
        val needed = 3 - spot.spells
        // With 1 wait, needed is 2 and reads "About 2 more waits". At 3 or more waits, needed is
        // zero or negative, and the text asks for more waiting time instead.
        Text(
            buildString {
                append("${spot.spells} ${if (spot.spells == 1) "wait" else "waits"} here")
                append(", ${String.format("%.1f", spot.waitSeconds / 3600.0)} h of waiting in all. ")
                if (needed > 0) {
                    append("About $needed more ${if (needed == 1) "wait" else "waits"} here before ")
                    append("this spot can be rated")
                } else {
                    append("Still needs more waiting time here before it can be rated")
                }
            },
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "No figures are shown yet for a place with this little history — " +
                "one lucky offer would swing them · tap here to close",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        StandingNote(standing, context)
    }
}

/**
 * Readout for a tapped area. The headline and evidence lines come from areaSpeedHeadline and
 * areaEvidence, fed with the area's events, exposure and censored counts.
 */
@Composable
private fun AreaCard(
    area: AreaWait,
    standing: StandingState,
    context: Context,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        StandingLead(standing)
        Text(
            areaSpeedHeadline(area.events, area.exposureSeconds, area.avgWaitSeconds),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            areaEvidence(area.events, area.exposureSeconds, area.censored) +
                " · counts only spots where you stayed put — quick stops while driving through aren't counted · " +
                "＋ marks the centre of every area you can tap · tap here to close",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        StandingNote(standing, context)
    }
}

@Composable
private fun Legend(areas: WaitAreas, speaking: Boolean, thinCount: Int) {
    Text(
        restLine(areas.measured.isNotEmpty() || speaking || thinCount > 0),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The tap hint is added only when something is drawn: measured areas, pins or thin dots.
 */
fun restLine(hasAnything: Boolean): String =
    if (hasAnything) "Last 30 days, all day · tap anywhere to inspect" else "Last 30 days, all day"

// HERE needs a fresh fix whose whole accuracy circle fits inside the spot's
// radius; anything less certain says NO_FIX rather than guess.
internal fun standingState(
    fix: FixReading?,
    hasPermission: Boolean,
    spotLat: Double,
    spotLon: Double,
    cellDegrees: Double,
    nowElapsedNanos: Long,
): StandingState {
    // Checks run in this order: no permission, no usable radius, no fix, missing or unusable
    // accuracy, a fix dated after now or too old, and only then the distance test.
    if (!hasPermission) return StandingState.NO_PERMISSION
    // The spot is a circle whose radius is half a cell's north-south size, so 0.01 degrees gives
    // about 557 m.
    val radius = METERS_PER_DEGREE_LAT * cellDegrees / 2.0
    if (radius <= 0.0) return StandingState.NO_FIX
    if (fix == null) return StandingState.NO_FIX
    val accuracy = fix.accuracyMeters ?: return StandingState.NO_FIX
    // Accuracy must be positive and smaller than the radius; otherwise no reading could place its
    // whole circle inside the spot.
    if (accuracy <= 0f || accuracy >= radius) return StandingState.NO_FIX
    val ageSeconds = (nowElapsedNanos - fix.elapsedNanos) / 1e9
    // A fix may be at most radius/4 seconds old, about 139 s for a 557 m radius. A negative age
    // means the fix time is after now, and that is rejected too.
    if (ageSeconds < 0.0 || ageSeconds > radius / 4.0) return StandingState.NO_FIX
    // HERE needs the whole accuracy circle inside the spot. For example, 400 m away with 50 m
    // accuracy sums to 450, inside 557; 520 m away sums to 570 and reads ELSEWHERE.
    return if (metersBetween(fix.latitude, fix.longitude, spotLat, spotLon) + accuracy <= radius)
        StandingState.HERE else StandingState.ELSEWHERE
}

/**
 * Flat-earth distance in which a degree of longitude shrinks by the cosine of the mean latitude.
 * At 60° a 0.01° step east is about 557 m, while 0.01° north stays about 1113 m.
 */
fun metersBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dy = (lat2 - lat1) * METERS_PER_DEGREE_LAT
    val dx = (lon2 - lon1) * METERS_PER_DEGREE_LAT * cos(Math.toRadians((lat1 + lat2) / 2.0))
    return sqrt(dy * dy + dx * dx)
}

/**
 * Returns the most accurate cached fix among the GPS, network and passive providers without
 * requesting a new one. It returns null without fine or coarse permission, without a location
 * service, when no provider has a fix with an accuracy value, or on any exception.
 */
private fun readFix(context: Context): FixReading? {
    val fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    val coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    if (!fine && !coarse) return null
    return try {
        val manager = context.getSystemService(Context.LOCATION_SERVICE)
            as? LocationManager ?: return null
        var best: Location? = null
        for (provider in listOf(LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER)) {
            // A provider that refuses the read is skipped.
            val location = try { manager.getLastKnownLocation(provider) }
                catch (e: SecurityException) { null }
            // Fixes without an accuracy value are ignored, since standingState needs one. Among
            // the rest the smallest accuracy radius wins, and a tie keeps the earlier provider.
            if (location != null && location.hasAccuracy() &&
                (best == null || location.accuracy < best.accuracy)) best = location
        }
        // elapsedRealtimeNanos is on the same clock as SystemClock.elapsedRealtimeNanos, which is
        // what standingState compares it against.
        best?.let { FixReading(it.latitude, it.longitude, it.accuracy, it.elapsedRealtimeNanos) }
    } catch (e: Exception) {
        null
    }
}

@Composable
private fun StandingLead(standing: StandingState) {
    // Shown only for HERE; the other states are handled by StandingNote at the bottom of the card.
    if (standing != StandingState.HERE) return
    Text(
        "You're in this spot right now",
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary,
    )
}

@Composable
private fun StandingNote(
    standing: StandingState,
    context: Context,
) {
    // NO_PERMISSION offers a tap into the app's settings, NO_FIX only says the position is
    // unknown, and HERE and ELSEWHERE add nothing.
    when (standing) {
        StandingState.NO_PERMISSION ->
            Text(
                "Location is off, so Tipper can't tell if you're here · tap to turn it on",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.clickable { LocationStatus.openAppSettings(context) },
            )
        StandingState.NO_FIX ->
            Text(
                "Can't tell where you are right now",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        else -> Unit
    }
}

/**
 * Shows pay per hour and offers per hour of waiting. The cents value is truncated to Int before
 * formatting, and offers per hour keeps one decimal.
 */
fun offerFlowLine(spot: WaitSpot): String {
    val perHour = Money.formatCents(spot.centsPerHour.toInt())
    val offers = String.format("%.1f", spot.offersPerHour)
    return "Offers worth $perHour per hour of waiting here · $offers offers per hour of waiting"
}

/**
 * The interval is 60 divided by offers per hour, in minutes: 4 per hour reads "15 min". Intervals
 * under 90 minutes stay in minutes, so 1 per hour reads "60 min", while 0.5 per hour reads "2.0
 * h". Zero or negative rates get the no-offer sentence instead.
 */
fun offerIntervalPhrase(spot: WaitSpot): String {
    val offersPerHour = spot.offersPerHour
    if (offersPerHour <= 0.0) return "No offer has reached you here yet"
    val minutes = 60.0 / offersPerHour
    val every = if (minutes < 90.0) {
        "${Math.round(minutes)} min"
    } else {
        "${String.format("%.1f", minutes / 60.0)} h"
    }
    return "An offer about every $every while you waited here"
}

/**
 * Builds the dialog's short answer from only the layers present. The heat sentence needs measured
 * areas, the pin sentences need ranked spots, and the dot sentence's wording depends on whether
 * pins exist too.
 */
fun whereToWaitQuickAnswer(hasHeat: Boolean, hasRanked: Boolean, hasThin: Boolean): String {
    val builder = StringBuilder(
        "The sentence at the top is the verdict: whether one spot is highlighted as paying clearly more than your average."
    )
    if (hasHeat) {
        builder.append(" Colour shows where offers came fast (red) and slow (yellow).")
    }
    if (hasRanked) {
        builder.append(" The big pins are the places you've waited enough to measure; the number on each is your wait per offer there.")
        builder.append(crowdedPinsSentence())
    }
    if (hasThin) {
        if (hasRanked) {
            builder.append(" Zoom in to see the other places you've waited as small dots.")
        } else {
            builder.append(" Zoom in to see every place you've waited as small dots.")
        }
    }
    return builder.append(" Tap anything to see its numbers.").toString()
}

/**
 * Builds the long explanation. Fixed sections come first; once the view has loaded, spot size,
 * coverage and timing follow. Notes on area samples that were unmapped or outside a stay come
 * next, and a note on the fixed 30-day window closes it.
 */
fun infoBody(view: WhereToWaitView?, areas: WaitAreas): String {
    val builder = StringBuilder(
        "This screen answers one question: at the places you've actually chosen to wait, what has an hour there been worth?\n\n" +
            "THE SENTENCE AT THE TOP is the verdict. Until it says one spot has paid more than your average, no pin is highlighted. " +
            "The pins are never a ranking. That's on purpose: a small gap between two spots is usually luck, and calling one better " +
            "on it would be luck dressed up as advice.\n\n"
    )
    builder.append(highlightedSpotSentence(view?.onWageBasis ?: false) + "\n\n")
    builder.append(
        "A big pin is a spot you've waited at enough to measure; its number is how long you waited there for each offer. " +
            "A small dot (zoom in to see them) is a place with some history but not enough yet — tap one to see how much more it needs. " +
            "Colour is how long you've waited per offer in each area — red where offers came fast, yellow where they came slow — " +
            "compared only across your own areas, so it always describes YOU and never a crowd. " +
            colourWeighsOffersSentence() + "\n\n"
    )
    builder.append(
        "WHAT IT CAN'T SEE: other dashers. There is no feed of who else is sitting where, and there never will be one on this phone. " +
            "The nearest signal is your own record of leaving a place with nothing — and that is on the Offer speed map, not this one.\n\n" +
            "WHAT AN OFFER IS “WORTH”: what it actually paid, once Tipper matched it to the delivery. Where it couldn't be matched, " +
            "the pay shown on the offer is used — that's a guaranteed minimum, so a spot's pay can come out too low here but never too high.\n\n" +
            "Only places you CHOSE to wait count. Sitting in the car after a drop-off, or wherever you happened to be when you hit Dash Now, " +
            "reads as parked but isn't a spot you picked — marking those would send you to a customer's driveway. Driving between spots " +
            "isn't drawn as waiting, with one exception: a spot's time runs until Tipper's next reading of where you were, so it can include " +
            "the drive away from it up to that reading. All of it still counts in your totals everywhere else in the app.\n\n"
    )
    if (view != null) {
        // Converts degrees of latitude to miles at about 69 miles per degree, so 0.01 reads "0.7".
        val miles = String.format("%.1f", view.cellDegrees * 69)
        // coverage is a fraction, so 0.83 reads "83".
        val coverage = String.format("%.0f", view.coverage * 100)
        builder.append(
            "Each spot is about $miles miles across (north to south) — a size Tipper works out from where your own offers bunch together. " +
                "$coverage% of the offers that ended one of your waits reached you at a rated spot; the others reached you away from " +
                "any spot with enough history.\n\n"
        )
        val timing = view.timing
        if (timing != null) {
            builder.append(
                "A note on WHEN: ${timing.visits} of the ${timing.totalVisits} stops behind these spots were ${timing.partName} " +
                    "stops, so this screen describes your ${timing.partName}s better than other parts of your day. Stops are counted, " +
                    "not minutes — otherwise a few long stops would outvote many short ones and name the wrong time of day.\n\n"
            )
        }
    }
    // Each sample note is added only for a positive count.
    if (areas.unmappedSamples > 0) {
        builder.append(unmappedInfoLine(areas.unmappedSamples) + "\n\n")
    }
    if (areas.noStaySamples > 0) {
        builder.append(noStayInfoLine(areas.noStaySamples) + "\n\n")
    }
    return builder.append(
        "This screen always covers the last 30 days, all day, with no filters. The pin figures are worked out over exactly " +
            "those 30 days, and a filter that changed the map but not the figures would only mislead."
    ).toString()
}

/**
 * Keeps the board's own order. pickedSpot, the pin colours and the pin names all index into this
 * list.
 */
fun rankedSpots(view: WhereToWaitView?): List<WaitSpot> =
    view?.spots?.filter { it.ranked } ?: emptyList()

/**
 * The complement of rankedSpots: every spot whose ranked flag is false.
 */
fun thinPlaces(view: WhereToWaitView?): List<WaitSpot> =
    view?.spots?.filter { !it.ranked } ?: emptyList()

/**
 * Seconds per offer, rounded to the nearest second: 4 offers per hour gives 900, and zero or
 * negative rates give 0.
 */
fun spotSecondsPerOffer(spot: WaitSpot): Int =
    if (spot.offersPerHour > 0.0) Math.round(3600.0 / spot.offersPerHour).toInt() else 0

/**
 * The offer weight is truncated to a whole number before colouring, so 2.9 counts as 2.
 */
fun spotColourSeconds(spot: WaitSpot, mu: Double?): Int =
    Math.round(colourSecondsPerOffer(spot.waitSeconds.toDouble(), spot.offerWeight.toInt().toDouble(), mu)).toInt()

/**
 * One ARGB colour per ranked spot, in ranked order, so index i matches pin i.
 */
fun pinColours(
    view: WhereToWaitView?,
    ranked: List<WaitSpot>,
    scale: HeatScale?,
    mu: Double?,
    ramp: (Float) -> Int = { t -> ArgbEvaluator().evaluate(t, Color.YELLOW, Color.RED) as Int },
): List<Int> {
    if (view != null && scale != null && view.confidence != SpotConfidence.UNKNOWN) {
        // The ramp runs from yellow at 0 to red at 1, and t is 1 minus the scale's relative value,
        // so rel 0 gives red and rel 1 gives yellow.
        return ranked.map { ramp(1f - scale.rel(spotColourSeconds(it, mu).toFloat())) }
    }
    // Uniform grey until the board can say something about the spots.
    return ranked.map { 0xFF404040.toInt() }
}

/**
 * Names at most MAX_MAP_LABELS pins, and none while there is no view or confidence is UNKNOWN.
 */
fun labelledNames(view: WhereToWaitView?, ranked: List<WaitSpot>): List<String?> {
    if (view == null || view.confidence == SpotConfidence.UNKNOWN) return ranked.map { null }
    // The candidates are the spots with the most waits. sortedByDescending is stable, so ties keep
    // board order.
    var labelled = ranked.sortedByDescending { it.spells }.take(MAX_MAP_LABELS)
    // leaderIndex is resolved against view.spots filtered by the ranked flag, the same filter
    // rankedSpots applies.
    val leader = leaderIndex(view)?.let { index ->
        view.spots.filter { it.ranked }.getOrNull(index)
    }
    // The highlighted spot always keeps its name, taking the last label slot.
    if (leader != null && labelled.none { it === leader }) {
        labelled = labelled.take(MAX_MAP_LABELS - 1) + leader
    }
    // Matching uses identity, so two spots with equal fields stay distinct. With 6 spots and the
    // leader ranked sixth by waits, the top three plus the leader get names.
    return ranked.map { spot -> if (labelled.any { it === spot }) spot.nearest else null }
}

/**
 * A linear scan in which the first point at the smallest distance wins; an empty list returns
 * null.
 */
private fun nearestIndex(points: List<GeoPoint>, p: GeoPoint): Int? {
    var best: Int? = null
    var bestMeters = Float.MAX_VALUE
    points.forEachIndexed { index, point ->
        val meters = metersTo(point, p)
        if (meters < bestMeters) {
            best = index
            bestMeters = meters
        }
    }
    return best
}

/**
 * The same scan over area centres, returning null when there are no areas.
 */
private fun nearestArea(areas: List<AreaWait>, p: GeoPoint): AreaWait? {
    var best: AreaWait? = null
    var bestMeters = Float.MAX_VALUE
    for (area in areas) {
        val meters = metersTo(GeoPoint(area.latitude, area.longitude), p)
        if (meters < bestMeters) {
            best = area
            bestMeters = meters
        }
    }
    return best
}

/**
 * Location.distanceBetween writes the ellipsoidal distance in meters into result[0]. This differs
 * from the flat approximation metersBetween uses for standingState.
 */
private fun metersTo(a: GeoPoint, b: GeoPoint): Float {
    val result = FloatArray(1)
    Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result)
    return result[0]
}

package com.quanetec.app.ui.map

import androidx.compose.runtime.MutableState
import com.quanetec.app.ui.insights.WaitSpot
import com.quanetec.app.ui.insights.WhereToWaitView
import com.quanetec.app.ui.insights.leaderIndex
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/**
 * Rebuilds the [MapView]'s [org.osmdroid.views.overlay.Overlay]s: clears them, re-adds the heat layer,
 * thin place dots, big pins, the marker for the tapped pick and the tap handler, and fits the map
 * once to every point after loading.
 */
private class WaitMapUpdate(
    private val heatOverlay: HeatmapOverlay?,
    private val thinPoints: List<GeoPoint>,
    private val density: Float,
    private val spotPoints: List<GeoPoint>,
    private val ranked: List<WaitSpot>,
    private val view: WhereToWaitView?,
    private val waitScale: HeatScale,
    private val areas: WaitAreas,
    private val fitted: BooleanArray,
    private val loaded: Boolean,
    private val pickedSpot: MutableState<Int?>,
    private val pickedThin: MutableState<Int?>,
    private val thin: List<WaitSpot>,
    private val pickedArea: MutableState<AreaWait?>,
) : (MapView) -> Unit {
    override fun invoke(map: MapView) {
        // Starting from an empty list makes each call a full rebuild, so overlays from the
        // previous state never pile up.
        map.overlays.clear()
        // Added first so the heat layer draws beneath the dots, pins and markers stacked above it.
        heatOverlay?.let { map.overlays.add(it) }
        if (thinPoints.isNotEmpty()) map.overlays.add(ThinPlaceDots(thinPoints, density))
        if (spotPoints.isNotEmpty()) {
            map.overlays.add(
                BigPins(
                    spotPoints, ranked.map { spotSecondsPerOffer(it).formatWait() },
                    labelledNames(view, ranked),
                    pinColours(view, ranked, waitScale, areas.typicalOfferWaitSeconds), density,
                    view?.leaderIndex(),
                ),
            )
        }
        // Inspection marker for the tapped pin (big spot, small thin-band place, or area).
        // The spot's radius is half a cell, at roughly 111 320 m per degree.
        pickedSpot.value?.let { i -> ranked.getOrNull(i)?.let { s -> map.overlays.add(InspectOverlay(GeoPoint(s.latitude, s.longitude), density, (view?.cellDegrees ?: 0.0) * 111_320.0 / 2)) } }
        // A stale index past the end of the list is ignored by getOrNull rather than throwing.
        pickedThin.value?.let { t -> thin.getOrNull(t)?.let { place -> map.overlays.add(InspectOverlay(GeoPoint(place.latitude, place.longitude), density)) } }
        pickedArea.value?.let { a -> map.overlays.add(InspectOverlay(GeoPoint(a.latitude, a.longitude), density)) }
        // The tap handler is added only when something is on the map to hit.
        if (areas.measured.isNotEmpty() || spotPoints.isNotEmpty() || thinPoints.isNotEmpty()) {
            map.overlays.add(TapOverlay(WaitTapHandler(spotPoints, thinPoints, areas.measured, pickedSpot, pickedThin, pickedArea)))
            // Markers for every measured area and spot show only while some pick is active.
            if (pickedSpot.value != null || pickedThin.value != null || pickedArea.value != null) {
                map.overlays.add(WaitSpotMarkers(areas.measured.map { GeoPoint(it.latitude, it.longitude) }, density, spotPoints))
            }
        }
        // The one-element array is shared across calls, so the map fits only once per load and
        // later rebuilds keep the user's pan and zoom.
        if (!fitted[0] && loaded) {
            val pts = ArrayList<GeoPoint>().apply {
                addAll(spotPoints); addAll(thinPoints); addAll(areas.measured.map { GeoPoint(it.latitude, it.longitude) })
            }
            // The flag is set only when there are points, so an empty first load still fits once
            // data arrives.
            if (pts.isNotEmpty()) { fitted[0] = true; fitMapTo(map, pts) }
        }
        // Redraws the map so the rebuilt overlay list shows at once.
        map.invalidate()
    }
}

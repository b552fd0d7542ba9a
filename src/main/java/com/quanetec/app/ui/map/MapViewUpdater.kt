/*
 * Rebuilds the map's overlays from the current data each time it is invoked. It adds the heat
 * layer if there is one, then dots with the selected point highlighted, then a tap handler that
 * writes the nearest point into the selected state. A shared flag makes sure the camera is fitted
 * only once.
 */
package com.quanetec.app.ui.map

import androidx.compose.runtime.MutableState
import com.quanetec.app.data.MapPoint
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

private class MapViewUpdater(
    private val heatOverlay: HeatmapOverlay?,
    private val points: List<MapPoint>,
    private val density: Float,
    private val fitted: BooleanArray,
    private val selected: MutableState<MapPoint?>,
) : (MapView) -> Unit {
    override fun invoke(map: MapView) {
    // Clearing first stops overlays from piling up when the update runs again.
    map.overlays.clear()
    heatOverlay?.let { map.overlays.add(it) }
    if (points.isNotEmpty()) {
        val geos = points.map { GeoPoint(it.latitude, it.longitude) }
        val dots = DotOverlay(
            geoPoints = geos,
            screenDensity = density,
            boundaryMeters = 12.5,
        )
        dots.highlight = selected.value?.let { GeoPoint(it.latitude, it.longitude) }
        map.overlays.add(dots)

        // Tap anywhere on the map to select the nearest reported dot.
        map.overlays.add(TapOverlay { x, y, mapView ->
            val hit = nearestMapPoint(points, x, y, mapView)
            selected.value = hit
        })
    }
    // Fit the camera once, to the first dataset we actually receive.
    if (!fitted[0] && points.isNotEmpty()) {
        fitted[0] = true
        fitMapTo(map, points.map { GeoPoint(it.latitude, it.longitude) })
    }
    map.invalidate()
    }
}

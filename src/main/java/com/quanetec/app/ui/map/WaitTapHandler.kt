package com.quanetec.app.ui.map

import android.graphics.Point
import androidx.compose.runtime.MutableState
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/**
 * Picks what a tap at ([x], [y]) on screen lands nearest to: a big pin, a thin place's dot or an
 * area centre. No distance limit; ties go to the pin, then the dot, then the area, and only one
 * pick is kept.
 */
internal class WaitTapHandler(
    private val spotPoints: List<GeoPoint>,
    private val thinPoints: List<GeoPoint>,
    private val measured: List<AreaWait>,
    private val pickedSpot: MutableState<Int?>,
    private val pickedThin: MutableState<Int?>,
    private val pickedArea: MutableState<AreaWait?>,
) : (Float, Float, MapView) -> Unit {
    override fun invoke(x: Float, y: Float, mapView: MapView) {
        val pt = Point()
        fun dist(g: GeoPoint): Float {
            mapView.projection.toPixels(g, pt)
            return (pt.x - x) * (pt.x - x) + (pt.y - y) * (pt.y - y)
        }
        val spot = spotPoints.indices.minByOrNull { dist(spotPoints[it]) }
        val thin = thinPoints.indices.minByOrNull { dist(thinPoints[it]) }
        val area = measured.minByOrNull { dist(GeoPoint(it.latitude, it.longitude)) }
        val spotDist = spot?.let { dist(spotPoints[it]) } ?: Float.MAX_VALUE
        val thinDist = thin?.let { dist(thinPoints[it]) } ?: Float.MAX_VALUE
        val areaDist = area?.let { dist(GeoPoint(it.latitude, it.longitude)) } ?: Float.MAX_VALUE
        val spotPick = spot?.takeIf { spotDist <= thinDist && spotDist <= areaDist }
        val thinPick = if (spotPick == null) thin?.takeIf { thinDist <= areaDist } else null
        pickedSpot.value = spotPick
        pickedThin.value = thinPick
        pickedArea.value = if (spotPick == null && thinPick == null) area else null
    }
}

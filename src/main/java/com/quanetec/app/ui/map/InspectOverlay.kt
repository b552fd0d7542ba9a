package com.quanetec.app.ui.map

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import kotlin.math.abs

/**
 * Default world radius of the ring, in meters.
 */
const val AREA_RING_METERS = 278.3

/**
 * A fixed ring pinned to the map center, wrapping a fixed WORLD size — so it shrinks as you
 * zoom OUT and grows as you zoom IN. The inside gets only a faint tint, so what you pick is
 * framed, not hidden. A small pin marks the exact center. The ring never gets smaller than
 * a minimum on-screen radius.
 */
class InspectOverlay(
    private val center: GeoPoint,
    density: Float,
    /** WORLD radius shown around the center, in meters. */
    private val groundRadiusMeters: Double = AREA_RING_METERS,
) : Overlay() {
    /**
     * Reused across draw calls so drawing allocates no Point per frame.
     */
    private val ptC = Point()
    private val ptE = Point()
    /**
     * Keeps the ring visible when zoomed far out, where the world radius would shrink below 14dp.
     */
    private val minRadiusPx = 14f * density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(26, 255, 255, 255)
        style = Paint.Style.FILL
    }
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(150, 0, 0, 0)
        style = Paint.Style.STROKE
        strokeWidth = 4.5f * density
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2.5f * density
    }
    private val pinFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0x1B, 0x5E, 0x20)
        style = Paint.Style.FILL
    }
    private val pinRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
    }
    private val pinR = 4f * density

    /**
     * Shadow pass is skipped; everything is drawn once in the normal pass.
     */
    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (shadow) return
        val pj = mapView.projection
        pj.toPixels(center, ptC)
        // Px radius for a fixed meter size at THIS zoom: sample one `groundRadiusMeters`
        // straight north and measure the pixel distance the projection gives.
        pj.toPixels(GeoPoint(center.latitude + groundRadiusMeters / 111_320.0, center.longitude), ptE)
        // Only the vertical pixel offset is used, since the sample point lies due north of the
        // center.
        val r = abs(ptC.y - ptE.y).toFloat().coerceAtLeast(minRadiusPx)
        val cx = ptC.x.toFloat(); val cy = ptC.y.toFloat()
        // Order matters: the faint fill first, then the dark halo under the thinner white ring so
        // it reads on light and dark tiles, then the pin on top.
        canvas.drawCircle(cx, cy, r, fill)
        canvas.drawCircle(cx, cy, r, halo)
        canvas.drawCircle(cx, cy, r, ring)
        canvas.drawCircle(cx, cy, pinR, pinFill)
        canvas.drawCircle(cx, cy, pinR, pinRing)
    }
}

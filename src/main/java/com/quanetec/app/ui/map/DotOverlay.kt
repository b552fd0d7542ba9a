/*
 * Overlay that draws a filled, outlined dot for each point inside the view bounds, then an
 * optional highlight marker on top. Dots can be hidden below a zoom threshold, but the highlight,
 * set through the mutable highlight property, is drawn at any zoom. When the point list is empty,
 * nothing is drawn, not even the highlight. One Point instance is reused for every projection.
 */
package com.quanetec.app.ui.map

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Draws small dots for an arbitrarily large list of points.
 */
class DotOverlay(
    private val points: List<GeoPoint>,
    density: Float,
    dotColor: Int = Color.WHITE,
    /**
     * If set, the dots are drawn only at zoom levels >= this value.
     */
    private val minZoomForDots: Double? = null,
) : Overlay() {

    /** Optional point to mark with a distinct "you are here" pin. */
    var highlight: GeoPoint? = null

    private val r = 2.6f * density
    private val pt = Point()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = dotColor
        style = Paint.Style.FILL
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(110, 0, 0, 0)
        style = Paint.Style.STROKE
        strokeWidth = 1f * density
    }

    // "You are here" location-pin marker.
    private val hiRadius = r * 3.4f
    private val hiHalo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(150, 0, 0, 0)
        style = Paint.Style.STROKE
        strokeWidth = 4.5f * density
    }
    private val hiRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2.5f * density
    }
    private val hiFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(27, 94, 32)
        style = Paint.Style.FILL
    }
    private val hiPinRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(200, 0, 0, 0)
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (shadow || points.isEmpty()) return
        val projection = mapView.projection
        val w = mapView.width
        val h = mapView.height
        // A null threshold shows dots at every zoom. With minZoomForDots = 15.0, zoom 14.9 hides
        // them and zoom 15.0 shows them.
        val showDots = minZoomForDots == null || mapView.zoomLevelDouble >= minZoomForDots
        if (showDots) {
            for (p in points) {
                projection.toPixels(p, pt)
                // A dot whose center lies more than one radius past an edge is skipped, because no
                // part of it could reach the view.
                if (pt.x < -r || pt.y < -r || pt.x > w + r || pt.y > h + r) continue
                canvas.drawCircle(pt.x.toFloat(), pt.y.toFloat(), r, fill)
                canvas.drawCircle(pt.x.toFloat(), pt.y.toFloat(), r, ring)
            }
        }
        val hi = highlight
        if (hi != null) {
            // Unlike the dots, the highlight is not checked against the view bounds before
            // drawing.
            projection.toPixels(hi, pt)
            val cx = pt.x.toFloat()
            val cy = pt.y.toFloat()
            canvas.drawCircle(cx, cy, hiRadius, hiHalo)
            canvas.drawCircle(cx, cy, hiRadius, hiRing)
            // The inner dot has radius r × 1.4, about 3.64 × density, inside an outer ring of
            // radius r × 3.4, about 8.84 × density.
            canvas.drawCircle(cx, cy, r * 1.4f, hiFill)
            canvas.drawCircle(cx, cy, r * 1.4f, hiPinRing)
        }
    }
}

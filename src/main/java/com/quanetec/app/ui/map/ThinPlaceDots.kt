/*
 * Draws each point as a filled circle with a stroked circle of the same radius on top. Every point
 * is projected through one shared Point. The shadow pass and an empty list return before any work.
 */
package com.quanetec.app.ui.map

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

/**
 * Small light place dots with a dark edge, drawn only at zoom levels where
 * [thinPlacesVisible] allows; points outside the viewport are skipped.
 */
internal class ThinPlaceDots(
    private val points: List<GeoPoint>,
    density: Float,
) : Overlay() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(165, 235, 235, 235)
        style = Paint.Style.FILL
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(110, 40, 40, 40)
        style = Paint.Style.STROKE
        strokeWidth = density
    }
    /**
     * Radius scales with screen density, so at density 2 it is 5 px.
     */
    private val r = 2.5f * density
    /**
     * Reused for every projection; each toPixels call overwrites it, so the draw loop creates no
     * new Points.
     */
    private val pt = Point()

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (shadow || points.isEmpty()) return
        if (!thinPlacesVisible(mapView.zoomLevelDouble)) return
        val projection: Projection = mapView.projection
        val w = mapView.width
        val h = mapView.height
        for (p in points) {
            projection.toPixels(p, pt)
            // The r margin keeps dots that straddle the edge; with r = 5, a dot at x = -4 is still
            // drawn.
            if (pt.x < -r || pt.y < -r || pt.x > w + r || pt.y > h + r) continue
            canvas.drawCircle(pt.x.toFloat(), pt.y.toFloat(), r, paint)
            // The ring goes after the fill so the edge stays on top.
            canvas.drawCircle(pt.x.toFloat(), pt.y.toFloat(), r, ring)
        }
    }
}

/*
 * Overlay that draws a barred-circle marker at each point, skipping points whose projected pixel
 * lies more than one radius outside the view. Each marker is painted in layers: first a faint
 * fill, then a wide white stroke, then a narrower dark stroke over the same circle and diagonal.
 */
package com.quanetec.app.ui.map

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/** A barred-circle icon at each dead spot — white halo under a dark gray bar
 *  so it reads against both light and dark tiles, plus a faint translucent
 *  wash inside the ring. */
class DeadSpotMarkers(
    private val points: List<GeoPoint>,
    density: Float,
) : Overlay() {
    private val pt = Point()
    private val r = 6.5f * density

    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(200, 255, 255, 255)
        style = Paint.Style.STROKE
        strokeWidth = 3f * density
        strokeCap = Paint.Cap.ROUND
    }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(170, 60, 60, 60)
        style = Paint.Style.STROKE
        strokeWidth = 1.6f * density
        strokeCap = Paint.Cap.ROUND
    }
    private val wash = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(18, 0, 0, 0)
        style = Paint.Style.FILL
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (shadow || points.isEmpty()) return
        val projection = mapView.projection
        val w = mapView.width
        val h = mapView.height
        // With density 2, r = 13 and half ≈ 9.19. Screen y grows downward, so the bar runs from
        // lower left to upper right.
        val half = r * 0.7071f // r * cos(45°) — barred-circle diagonal endpoints
        for (p in points) {
            projection.toPixels(p, pt)
            if (pt.x < -r || pt.y < -r || pt.x > w + r || pt.y > h + r) continue
            val x = pt.x.toFloat()
            val y = pt.y.toFloat()
            canvas.drawCircle(x, y, r, wash)
            // The wider white halo goes down before the thinner gray stroke, so it shows as an
            // outline around the gray line.
            canvas.drawCircle(x, y, r, halo)
            canvas.drawLine(x - half, y + half, x + half, y - half, halo)
            canvas.drawCircle(x, y, r, stroke)
            canvas.drawLine(x - half, y + half, x + half, y - half, stroke)
        }
    }
}

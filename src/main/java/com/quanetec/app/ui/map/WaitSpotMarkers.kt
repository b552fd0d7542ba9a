package com.quanetec.app.ui.map

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Thin neutral-gray tick marks at wait spots. Only marks inside the viewport
 * (plus the mark's half size) are drawn over [points].
 */
class WaitSpotMarkers(
    private val points: List<GeoPoint>,
    density: Float,
    /** Area centers. A mark within [avoidRadiusDp] of any of these is dropped. */
    private val avoid: List<GeoPoint> = emptyList(),
    avoidRadiusDp: Float = 14f,
) : Overlay() {
    /**
     * Reused across frames so draw allocates no Point per mark; ptA is kept apart so projecting
     * avoid areas never overwrites pt.
     */
    private val pt = Point()
    private val ptA = Point()
    private val avoidPx = avoidRadiusDp * density
    /**
     * Half the tick arm length, so each cross spans 6dp.
     */
    private val half = 3f * density
    /** Light halo under the dark core so the mark stays visible on any basemap. */
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(200, 255, 255, 255)
        style = Paint.Style.STROKE
        strokeWidth = 2.5f * density
        strokeCap = Paint.Cap.ROUND
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(190, 40, 40, 40) // neutral dark gray, slightly translucent
        style = Paint.Style.STROKE
        strokeWidth = 1.4f * density
        strokeCap = Paint.Cap.ROUND
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // The shadow pass draws nothing; an empty point list skips the avoid projection too.
        if (shadow || points.isEmpty()) return
        val proj = mapView.projection
        val mw = mapView.width
        val mh = mapView.height
        // Pre-project the avoid areas once per frame so the cull is plain
        // arithmetic inside the point loop.
        val avX = FloatArray(avoid.size)
        val avY = FloatArray(avoid.size)
        avoid.forEachIndexed { i, g -> proj.toPixels(g, ptA); avX[i] = ptA.x.toFloat(); avY[i] = ptA.y.toFloat() }
        points@ for (gp in points) {
            proj.toPixels(gp, pt)
            for (i in avX.indices) {
                val dx = avX[i] - pt.x
                val dy = avY[i] - pt.y
                // Squared distances skip a square root; a point exactly at avoidPx is kept since
                // the test is strict.
                if (dx * dx + dy * dy < avoidPx * avoidPx) continue@points
            }
            // The cull runs after the avoid test, so a mark near an area center is dropped even
            // when it lies in view; with half at 3dp a tick just off the edge still shows its
            // visible arm.
            if (pt.x < -half || pt.y < -half || pt.x > mw + half || pt.y > mh + half) continue
            val x = pt.x.toFloat()
            val y = pt.y.toFloat()
            // The halo is drawn first so the thinner dark core sits on top of it.
            canvas.drawLine(x - half, y, x + half, y, halo)
            canvas.drawLine(x, y - half, x, y + half, halo)
            canvas.drawLine(x - half, y, x + half, y, line)
            canvas.drawLine(x, y - half, x, y + half, line)
        }
    }
}

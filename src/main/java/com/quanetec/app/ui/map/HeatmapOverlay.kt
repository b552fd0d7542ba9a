package com.quanetec.app.ui.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sqrt
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Heatmap overlay: bakes the entire array of points into one [Bitmap] stretched
 * across the padded data bounds at each draw.
 *
 * Two [Mode]s:
 * - [Mode.DENSITY] — "where there are many transactions": soft density
 * normalized to its maximum.
 * - [Mode.VALUE] — "where tips are poor, where they're good": an interpolated
 * value field. Anchored at the data (each cell gated by proximity to the
 * nearest point) so it doesn't bleed over empty terrain; near the points — a
 * weighted average with distance falloff (smooth, without seams at points).
 */
class HeatmapOverlay(
    private val points: List<HeatPoint>,
    private val groundRadiusMeters: Double = 600.0,
    private val gamma: Float = 0.7f,
    private val mode: Mode = Mode.DENSITY,
) : Overlay() {

    enum class Mode { DENSITY, VALUE }

    private var bitmap: Bitmap? = null
    private var north = 0.0
    private var south = 0.0
    private var west = 0.0
    private var east = 0.0
    private var built = false

    private val blitPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val ramp = HEAT_RAMP

    // Reused across draw() calls to avoid per-frame allocations on the UI thread.
    private val ptNW = Point()
    private val ptSE = Point()
    private val dst = RectF()

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // Shadow passes draw nothing; an empty point list never builds a bitmap, so there is no
        // bounds to stretch over.
        if (shadow || points.isEmpty()) return
        // Built once, lazily on the first draw; the points list is fixed, so later draws only
        // reproject the cached bitmap.
        if (!built) build()
        val bmp = bitmap ?: return

        val proj = mapView.projection
        // Projecting both padded corners each draw keeps the bitmap pinned to geography; min/max
        // orders them because screen axes may not match north/west orientation.
        proj.toPixels(GeoPoint(north, west), ptNW)
        proj.toPixels(GeoPoint(south, east), ptSE)
        dst.set(
            minOf(ptNW.x, ptSE.x).toFloat(),
            minOf(ptNW.y, ptSE.y).toFloat(),
            maxOf(ptNW.x, ptSE.x).toFloat(),
            maxOf(ptNW.y, ptSE.y).toFloat(),
        )
        canvas.drawBitmap(bmp, null, dst, blitPaint)
    }

    private fun build() {
        // Set before the early return so a failed or empty build is not retried on every frame.
        built = true
        if (points.isEmpty()) return

        var minLat = Double.MAX_VALUE
        var maxLat = -Double.MAX_VALUE
        var minLon = Double.MAX_VALUE
        var maxLon = -Double.MAX_VALUE
        for (p in points) {
            if (p.latitude < minLat) minLat = p.latitude
            if (p.latitude > maxLat) maxLat = p.latitude
            if (p.longitude < minLon) minLon = p.longitude
            if (p.longitude > maxLon) maxLon = p.longitude
        }

        // Longitude degrees shrink by cos(latitude); clamped at 0.01 so bounds near the poles
        // cannot divide by zero or blow up.
        val cosLat = cos(Math.toRadians((minLat + maxLat) / 2.0)).coerceAtLeast(0.01)
        // Bounds are padded beyond the kernel radius so edges don't "cut off"; VALUE
        // pads wider — its field fades out further from the points.
        // 111320 m ≈ one degree of latitude.
        val pad = groundRadiusMeters * if (mode == Mode.VALUE) 3.2 else 1.3
        north = maxLat + pad / 111320.0
        south = minLat - pad / 111320.0
        west = minLon - pad / (111320.0 * cosLat)
        east = maxLon + pad / (111320.0 * cosLat)

        val widthMeters = (east - west) * 111320.0 * cosLat
        val heightMeters = (north - south) * 111320.0
        // Bitmap resolution is tied to ground distance, not to DPI: a fixed number
        // of cells per groundRadius. On zoom the overlay scales as a whole.
        val kernelPxTarget = if (mode == Mode.VALUE) VALUE_KERNEL_RADIUS_PX else KERNEL_RADIUS_PX
        val maxDim = if (mode == Mode.VALUE) VALUE_MAX_DIM else MAX_DIM
        val metersPerCell = groundRadiusMeters / kernelPxTarget
        // Example: 600 m radius and 28 cells gives about 21.4 m per cell, so a 6 km wide span
        // yields about 280 columns.
        var bw = (widthMeters / metersPerCell).toInt().coerceAtLeast(1)
        var bh = (heightMeters / metersPerCell).toInt().coerceAtLeast(1)
        // Safety cap only: on very wide spans the texture stays within GPU limits.
        val maxSide = maxOf(bw, bh)
        if (maxSide > maxDim) {
            // Scales both sides by the same factor so cells stay square; with 2048×1000 and cap
            // 1024, s = 0.5 gives 1024×500.
            val s = maxDim.toFloat() / maxSide
            bw = (bw * s).toInt().coerceAtLeast(1)
            bh = (bh * s).toInt().coerceAtLeast(1)
        }

        // Recomputed from the final width because the cap may have shrunk cells; at least one cell
        // so the kernel never vanishes.
        val kernelRadius = (groundRadiusMeters * bw / widthMeters)
            .toFloat().coerceAtLeast(1f)

        bitmap = if (mode == Mode.VALUE) {
            bakeValueField(bw, bh, kernelRadius)
        } else {
            bakeDensity(bw, bh, kernelRadius)
        }
    }

    private fun bakeDensity(bw: Int, bh: Int, radius: Float): Bitmap? {
        val weights = FloatArray(bw * bh)
        val r2 = radius * radius
        for (p in points) {
            // Maps longitude to columns and latitude to rows; north is row 0 because bitmap rows
            // grow downward.
            val cx = ((p.longitude - west) / (east - west) * bw).toFloat()
            val cy = ((north - p.latitude) / (north - south) * bh).toFloat()
            // 0.35 base: a low-weight point is still visible.
            val w = p.weight.coerceIn(0f, 1f) * 0.65f + 0.35f
            // The loop box is clipped to the bitmap, so points near the edge only touch cells
            // inside it.
            val x0 = (cx - radius).toInt().coerceAtLeast(0)
            val x1 = (cx + radius).toInt().coerceAtMost(bw - 1)
            val y0 = (cy - radius).toInt().coerceAtLeast(0)
            val y1 = (cy + radius).toInt().coerceAtMost(bh - 1)
            for (y in y0..y1) {
                val dy = y - cy
                val row = y * bw
                for (x in x0..x1) {
                    val dx = x - cx
                    val d2 = dx * dx + dy * dy
                    if (d2 > r2) continue
                    // (1 − d²/r²)² is 1 at the centre and falls to 0 with zero slope at the
                    // radius, so overlapping points blend without rings.
                    val t = 1f - d2 / r2
                    weights[row + x] += w * t * t
                }
            }
        }

        var maxW = 0f
        for (i in weights.indices) {
            if (weights[i] > maxW) maxW = weights[i]
        }
        // Null leaves bitmap unset, and draw() then returns early on every frame.
        if (maxW <= 0f) return null // no data: nothing to draw

        // Normalizing to the maximum makes the hottest cell always map to ramp index 255, whatever
        // the point count.
        val inv = 1f / maxW
        val pixels = IntArray(weights.size) { i ->
            val w = weights[i]
            // Untouched cells stay fully transparent instead of taking ramp entry 0.
            if (w <= 0f) 0
            else {
                val v = (w * inv).toDouble()
                // v^gamma: gamma < 1 lifts mid densities above background noise.
                ramp[(v.pow(gamma.toDouble()).toFloat() * 255f)
                    .toInt().coerceIn(0, 255)]
            }
        }
        return Bitmap.createBitmap(pixels, bw, bh, Bitmap.Config.ARGB_8888)
    }

    /**
     * "Where tips are poor": an interpolated value field over a mask anchored at the
     * data — so it doesn't bleed over empty terrain. Each cell takes a weighted
     * average over points (falloff ~ t²/(d²+soft²), soft = SOFT_R·r — smooth,
     * without seams at points); cell alpha follows proximity to the nearest point
     * with a smoothstep fade out to FADE_OUT_R·r.
     */
    private fun bakeValueField(bw: Int, bh: Int, radius: Float): Bitmap {
        val sum = FloatArray(bw * bh)
        val wSum = FloatArray(bw * bh)
        val mask = FloatArray(bw * bh)

        val soft = SOFT_R * radius
        val softSquared = soft * soft
        val fade = radius * FADE_OUT_R

        for (p in points) {
            val cx = (bw * ((p.longitude - west) / (east - west))).toFloat()
            val cy = ((north - p.latitude) / (north - south) * bh).toFloat()
            val v = p.weight.coerceIn(0f, 1f)
            // The loop box reaches fade = 3·r, wider than the density kernel, which matches the
            // 3.2 padding used in build().
            val x0 = (cx - fade).toInt().coerceAtLeast(0)
            val x1 = (cx + fade).toInt().coerceAtMost(bw - 1)
            val y0 = (cy - fade).toInt().coerceAtLeast(0)
            val y1 = (cy + fade).toInt().coerceAtMost(bh - 1)
            for (y in y0..y1) {
                val dy = y - cy
                val row = y * bw
                for (x in x0..x1) {
                    val dx = x - cx
                    val d2 = dx * dx + dy * dy
                    if (d2 >= fade * fade) continue
                    val t = 1f - sqrt(d2) / fade
                    val alpha = t * t * (3f - 2f * t) // smoothstep: drops to 0 with zero slope
                    val idx = row + x
                    // The mask keeps the nearest point's proximity, the maximum and not a sum, so
                    // dense clusters do not become more opaque.
                    if (alpha > mask[idx]) mask[idx] = alpha
                    // soft² in the denominator keeps the kernel finite at d = 0, so the average
                    // has no spike or seam at a point.
                    val kernel = (t * t) / (d2 + softSquared)
                    sum[idx] += kernel
                    // wSum/sum gives a weighted mean of point values; with a single point it is
                    // exactly that point's value.
                    wSum[idx] += kernel * v
                }
            }
        }

        val pixels = IntArray(bw * bh)
        for (i in pixels.indices) {
            val m = mask[i]
            // Cells outside every fade radius stay transparent, which keeps the field anchored to
            // the data.
            if (m <= 0f || sum[i] <= 0f) continue
            val local = (wSum[i] / sum[i]).coerceIn(0f, 1f) // weighted average, 0..1
            // Ramp starts at 0.2 so even the lowest value stays visible.
            val base = ramp[((0.2f + local * 0.8f) * 255f).toInt().coerceIn(0, 255)]
            // Example: mask 0.5 gives alpha 75, so even the core is at most 150 of 255 and the
            // base map shows through.
            val alpha = (VALUE_MAX_ALPHA * m).toInt()
            pixels[i] = Color.argb(alpha, Color.red(base), Color.green(base), Color.blue(base))
        }
        return Bitmap.createBitmap(pixels, bw, bh, Bitmap.Config.ARGB_8888)
    }

    companion object {
        /** Density kernel radius in bitmap cells. */
        private const val KERNEL_RADIUS_PX = 28.0

        /** Texture cap — a GPU safety measure, not DPI. */
        private const val MAX_DIM = 1024

        /**
         * Coarser grid and smaller cap than density: the value loop is wider (3·r) and does more
         * work per cell.
         */
        private const val VALUE_KERNEL_RADIUS_PX = 10.0
        private const val VALUE_MAX_DIM = 384
        private const val VALUE_MAX_ALPHA = 150

        /** Value field: kernel softening is SOFT_R·r; the field fades out by FADE_OUT_R·r. */
        private const val SOFT_R = 1.6f
        private const val FADE_OUT_R = 3f

        /**
         * Ramp stops: transparent → light yellow → yellow → orange → red, with alpha
         * rising along the ramp; linearly interpolated into 256 entries.
         */
        val HEAT_RAMP: IntArray by lazy { buildRamp() }

        private fun buildRamp(): IntArray {
            val stops = intArrayOf(
                Color.argb(0, 255, 214, 0),
                Color.argb(110, 255, 214, 0),
                Color.argb(140, 255, 178, 0),
                Color.argb(165, 255, 130, 0),
                Color.argb(195, 255, 78, 0),
                Color.argb(225, 225, 20, 0),
            )
            // Example: i = 128 gives f ≈ 2.51, so colour lies about halfway between stops 2 and 3;
            // the clamp keeps i = 255 on the last segment with f = 1.
            return IntArray(256) { i ->
                val f = i / 255f * (stops.size - 1)
                val s = f.toInt().coerceIn(0, stops.size - 2)
                lerpColor(stops[s], stops[s + 1], f - s)
            }
        }

        private fun lerpColor(c0: Int, c1: Int, f: Float): Int = Color.argb(
            (Color.alpha(c0) + (Color.alpha(c1) - Color.alpha(c0)) * f).toInt(),
            (Color.red(c0) + (Color.red(c1) - Color.red(c0)) * f).toInt(),
            (Color.green(c0) + (Color.green(c1) - Color.green(c0)) * f).toInt(),
            (Color.blue(c0) + (Color.blue(c1) - Color.blue(c0)) * f).toInt(),
        )

        /**
         * Opaque color from the heatmap ramp for rel = 0..1 (yellow → red) —
         * for map markers: same scale as fields, coloring stripped of alpha.
         */
        fun rampColor(rel: Float): Int {
            // Same 0.2 offset as the value field, so a marker with a given rel matches the field's
            // colour for the same value.
            val c = HEAT_RAMP[((0.2f + rel.coerceIn(0f, 1f) * 0.8f) * 255f).toInt()
                .coerceIn(0, 255)]
            return Color.rgb(Color.red(c), Color.green(c), Color.blue(c))
        }
    }
}

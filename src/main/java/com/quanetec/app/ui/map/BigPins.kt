package com.quanetec.app.ui.map

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Typeface

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Draws colored pill-shaped pins with numbers.
 *
 * Pins that sit on top of each other merge into a single badge with a count;
 * and pin labels never overlap each other — a pin whose label would overlap
 * an already-accepted label simply omits it (its number already identifies
 * it), instead of rendering an unreadable pile of text.
 */
class BigPins(
    private val points: List<GeoPoint>,
    private val figures: List<String>,
    private val labels: List<String?>,
    private val colors: List<Int>,
    density: Float,
    private val emphasized: Int? = null,
) : Overlay() {
    private val pt = Point()
    private val r = 11f * density
    private val rEmph = 13f * density
    private val pad = 5f * density

    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(70, 0, 0, 0)
        style = Paint.Style.STROKE
        strokeWidth = 3f * density
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2.5f * density
    }
    private val ringEmph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f * density
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val figureDark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(30, 30, 30)
        textSize = 9.5f * density
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val figureLight = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 9.5f * density
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val textHalo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(220, 255, 255, 255)
        style = Paint.Style.STROKE
        strokeWidth = 3f * density
        textSize = 11f * density
        textAlign = Paint.Align.CENTER
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(240, 30, 30, 30)
        style = Paint.Style.FILL
        textSize = 11f * density
        textAlign = Paint.Align.CENTER
    }
    private val labelGap = 6f * density

    // Label candidates are collected during draw and only placed at the end,
    // top-most first; `drawn` holds the boxes of labels already accepted this
    // frame, for overlap rejection. Both are cleared each draw.
    private val pending = ArrayList<Triple<Float, Float, String>>()
    private val drawn = ArrayList<RectF>()

    /**
     * Half-width grows with the figure's text so wide numbers stay inside the pill, but never
     * drops below the radius rr, so short figures give a circle. The width is always measured with
     * figureDark, which has the same size and typeface as figureLight.
     */
    private fun halfWidth(figure: String, rr: Float): Float {
        val numericWidth = figureDark.measureText(figure) / 2f + pad
        return maxOf(rr, numericWidth)
    }

    private fun drawPill(canvas: Canvas, x: Float, y: Float, hw: Float, hh: Float,
                         color: Int, figure: String, emph: Boolean) {
        pill.set(x - hw, y - hh, x + hw, y + hh)
        fill.color = color
        canvas.drawRoundRect(pill, hh, hh, halo)
        canvas.drawRoundRect(pill, hh, hh, fill)
        canvas.drawRoundRect(pill, hh, hh, if (emph) ringEmph else ring)
        // Luminance uses the 0.299/0.587/0.114 weights. A light fill takes dark text, and a dark
        // fill such as NEUTRAL_PIN takes white.
        val figPaint = if (isLight(color)) figureDark else figureLight
        // Shifting the baseline down by 0.36 of the text size centers the figure vertically, since
        // drawText positions text by its baseline, not its middle.
        canvas.drawText(figure, x, y + figPaint.textSize * 0.36f, figPaint)
    }

    private val pill = RectF()

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (shadow || points.isEmpty()) return
        val projection = mapView.projection
        val width = mapView.width
        val height = mapView.height
        val boxes = ArrayList<BadgeBox?>(points.size)
        for ((i, p) in points.withIndex()) {
            projection.toPixels(p, pt)
            val rr = if (i == emphasized) rEmph else r
            val hw = halfWidth(figures.getOrElse(i) { "" }, rr)
            // Off-screen pins contribute a null box instead of a badge.
            val onScreen = !(pt.x < -hw || pt.y < -rr ||
                pt.x > width + hw || pt.y > height + rr)
            boxes += if (onScreen) BadgeBox(pt.x.toFloat(), pt.y.toFloat(), hw, rr) else null
        }
        // The cluster half-width is sized for a figure of the total pin count, the widest badge a
        // frame can need.
        val clusterHw = halfWidth(clusterFigure(points.size), r)
        for (badge in clusterBadges(boxes, clusterHw, r)) {
            if (badge.members.size == 1) {
                val i = badge.members[0]
                // Not-null assertion: a one-member badge is expected to come only from an
                // on-screen box.
                val b = boxes[i]!!
                drawPill(canvas, b.x, b.y, b.halfW, b.halfH,
                    colors.getOrElse(i) { NEUTRAL_PIN }, figures.getOrElse(i) { "" }, i == emphasized)
                // The label anchor is the pill's bottom edge, so the label hangs below its pin.
                labels.getOrNull(i)?.let { lbl -> pending.add(Triple(b.x, b.y + b.halfH, lbl)) }
            } else {
                // Stacked pins: one neutral badge showing the member count,
                // with no labels.
                val fig = clusterFigure(badge.members.size)
                val chw = halfWidth(fig, r)
                drawPill(canvas, badge.x, badge.y, chw, r, NEUTRAL_PIN, fig, false)
            }
        }
        // Top-most label first, so on a tie the higher pin wins the spot. A
        // label that would overlap anything already drawn is dropped.
        pending.sortWith(compareBy({ it.second }, { it.first }))
        drawn.clear()
        for ((px, py, lbl) in pending) {
            // ty is a baseline set one gap plus one text height below the anchor, so the whole
            // label sits clear of the pill.
            val ty = py + labelGap + text.textSize
            val tw = text.measureText(lbl) / 2f
            // The box is padded by labelGap on each side, so accepted labels also keep a gap
            // between them, not just avoid touching.
            val box = RectF(px - tw - labelGap, ty - text.textSize, px + tw + labelGap, ty + labelGap)
            if (drawn.none { RectF.intersects(it, box) }) {
                drawn.add(box)
                // The halo stroke goes down before the fill text so it frames the glyphs.
                canvas.drawText(lbl, px, ty, textHalo)
                canvas.drawText(lbl, px, ty, text)
            }
        }
        // pending persists as a field, so clearing it here keeps labels from leaking into the next
        // frame.
        pending.clear()
    }

    private fun isLight(c: Int): Boolean {
        val lum = Color.red(c) * 0.299 + Color.green(c) * 0.587 + Color.blue(c) * 0.114
        return lum > 150
    }
}

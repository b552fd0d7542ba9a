package com.quanetec.app.ui.camera

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.min

object Watermark {

    private const val PREFS = "tipper_watermark"

    // White default first, then black, yellow, red, green, blue.
    val COLORS = intArrayOf(
        0xFFFFFFFF.toInt(),
        0xFF000000.toInt(),
        0xFFFFEB3B.toInt(),
        0xFFFF5252.toInt(),
        0xFF69F0AE.toInt(),
        0xFF40C4FF.toInt(),
    )

    // ---- last-used settings -----------------------------------------------------------------
    // Size, position and colour are kept in SharedPreferences, one entry per key, latest wins.

    fun size(context: Context): WmSize = runCatching {
        // valueOf throws on a missing, empty or unknown name; runCatching turns that into the
        // MEDIUM default.
        WmSize.valueOf(prefs(context).getString("size", null) ?: "")
    }.getOrDefault(WmSize.MEDIUM)

    // Persisted as fractions (0..1) of the drawable area rather than raw pixels, so the placement
    // carries over between images and screens. Defaults to bottom-left (x 0, y 1).
    fun posX(context: Context): Float = prefs(context)
        .getFloat("posX", 0f)
        .coerceIn(0f, 1f)

    fun posY(context: Context): Float = prefs(context)
        .getFloat("posY", 1f)
        .coerceIn(0f, 1f)

    /**
     * Clamped on read, so any stored index still selects a real entry of COLORS.
     */
    fun colorIndex(context: Context): Int =
        prefs(context).getInt("color", 0).coerceIn(0, COLORS.lastIndex)

    fun setSize(context: Context, v: WmSize) {
        prefs(context).edit().putString("size", v.name).apply()
    }

    fun setPos(context: Context, x: Float, y: Float) {
        prefs(context).edit()
            .putFloat("posX", x.coerceIn(0f, 1f))
            .putFloat("posY", y.coerceIn(0f, 1f))
            .apply()
    }

    fun setColorIndex(context: Context, i: Int) {
        prefs(context).edit().putInt("color", i).apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The burned-in overlay, in order: `EEE, MMM d, yyyy · h:mm a`, the coordinates (or a fallback
     * when none), then the address (when there is a non-blank one).
     */
    fun lines(lat: Double?, lng: Double?, address: String?, at: Date = Date()): List<String> {
        val date = SimpleDateFormat("EEE, MMM d, yyyy", Locale.US).format(at)
        val time = SimpleDateFormat("h:mm a", Locale.US).format(at)
        return buildList {
            add("$date · $time")
            add(
                if (lat != null && lng != null) String.format(Locale.US, "%.6f, %.6f", lat, lng)
                else "location unavailable"
            )
            address?.takeIf { it.isNotBlank() }?.let { add(it) }
        }
    }

    // ---- real JPEG path -------------------------------------------------------------------

    /**
     * Decode the capture to an upright bitmap so the preview can draw it live (no bake per frame).
     * Honours the source EXIF orientation so the previewed image is already upright.
     */
    fun loadUpright(context: Context, uri: Uri): android.graphics.Bitmap? {
        val resolver = context.contentResolver
        // The first stream is used only for the EXIF orientation. The bitmap decode opens its own
        // stream because this one has already been read.
        val rotation = resolver.openInputStream(uri)?.use {
            when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f
        // A null stream or a failed decode returns null, so callers get no bitmap rather than an
        // exception.
        val raw = try {
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: OutOfMemoryError) {
            // Capture exceeded the heap — fall back to a 2x-downsampled decode.
            resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 2 })
            }
        } ?: return null
        // Skipping the matrix path avoids allocating a second full-size bitmap for captures that
        // are already upright.
        if (rotation == 0f) return raw
        val m = Matrix().apply { postRotate(rotation) }
        val rotated = android.graphics.Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
        // createBitmap may hand back the same instance, so raw is recycled only when a new bitmap
        // was made.
        if (rotated != raw) raw.recycle()
        return rotated
    }

    /**
     * Burn the geotag onto [upright] and write it to [uri], then reset the EXIF orientation and add
     * GPS and timestamp metadata. Sized, positioned and coloured from the [size]/[xFrac]/[yFrac]/[color]
     * the caller chose — (xFrac, yFrac) place the text block within the drawable area
     * (0,0 = top-left, 1,1 = bottom-right).
     */
    fun stamp(
        context: Context,
        uri: Uri,
        upright: android.graphics.Bitmap,
        lines: List<String>,
        size: WmSize,
        xFrac: Float,
        yFrac: Float,
        color: Int,
        lat: Double?,
        lng: Double?,
    ) {
        val resolver = context.contentResolver
        // Canvas needs a mutable bitmap. An immutable input is copied as ARGB_8888 and the
        // caller's bitmap is left untouched.
        val copy = if (upright.isMutable) upright else upright.copy(android.graphics.Bitmap.Config.ARGB_8888, true)
        val canvas = android.graphics.Canvas(copy)

        // Text size and padding scale with the shorter side, so portrait and landscape captures
        // get the same relative size. For 4000x3000: short 3000, pad 60.
        val short = min(copy.width, copy.height).toFloat()
        val pad = short * 0.02f
        val maxWidth = copy.width - 2 * pad
        val maxHeight = copy.height - 2 * pad
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            typeface = Typeface.DEFAULT_BOLD
            textAlign = android.graphics.Paint.Align.LEFT
        }

        // Shrinks the text by 10% per step until the wrapped block fits the height, down to 40%.
        fun wrapped(initial: Float): Pair<List<String>, Float> {
            var tp = initial
            val minText = tp * 0.4f
            var r: List<String>
            var ls: Float
            while (true) {
                paint.textSize = tp
                paint.setShadowLayer(tp * 0.1f, 0f, tp * 0.05f, Color.argb(210, 0, 0, 0))
                r = wrapToWidth(lines, maxWidth) { paint.measureText(it) }
                ls = tp * 1.3f
                // Stops once the block fits. The 40% floor ends the loop even if it never fits;
                // after that the block may overflow and is clamped by the top/left bounds below.
                if ((r.size - 1) * ls + tp <= maxHeight || tp <= minText) break
                tp *= 0.9f
            }
            return r to ls
        }

        // For 3000 short side with MEDIUM: starts at 114 px, floor 45.6 px.
        val (wrappedLines, lineSpacing) = wrapped(short * size.frac)
        val textWidth = wrappedLines.maxOfOrNull { paint.measureText(it) } ?: 0f
        // The block height is one text height plus one line spacing per extra line, matching the
        // height test in wrapped.
        val blockHeight = paint.textSize + (wrappedLines.size - 1) * lineSpacing

        val leftMin = pad
        // coerceAtLeast keeps max >= min when the text is wider than the image. The block then
        // pins to the left pad instead of going off the left edge.
        val leftMax = (copy.width - textWidth - pad).coerceAtLeast(leftMin)
        // drawText's y is the baseline, so the first baseline sits one text height below the top
        // pad.
        val topMin = pad + paint.textSize
        val topMax = (copy.height - blockHeight - pad + paint.textSize).coerceAtLeast(topMin)
        val left = leftMin + xFrac.coerceIn(0f, 1f) * (leftMax - leftMin)
        // yFrac 1 puts the last line's baseline at the bottom pad. yFrac 0 puts the first line
        // just under the top pad.
        var top = topMin + yFrac.coerceIn(0f, 1f) * (topMax - topMin)
        wrappedLines.forEach { line ->
            canvas.drawText(line, left, top, paint)
            top += lineSpacing
        }

        // "wt" truncates, so a shorter JPEG does not leave stale bytes from the original file at
        // its end.
        resolver.openOutputStream(uri, "wt")?.use { copy.compress(android.graphics.Bitmap.CompressFormat.JPEG, 92, it) }
        if (copy != upright) copy.recycle()

        // Metadata rewrite is best-effort; failures leave the written JPEG as is.
        try {
            // The file is reopened after the JPEG is written. compress writes no EXIF, so the tags
            // are added to the new file here.
            resolver.openFileDescriptor(uri, "rw")?.use { pfd ->
                val exif = ExifInterface(pfd.fileDescriptor)
                // The pixels are already rotated upright, so the orientation must be reset or
                // viewers would rotate the image a second time.
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
                if (lat != null && lng != null) exif.setLatLong(lat, lng)
                exif.setAttribute(
                    ExifInterface.TAG_DATETIME_ORIGINAL,
                    SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date()),
                )
                exif.saveAttributes()
            }
        } catch (e: Exception) {
        }
    }
}

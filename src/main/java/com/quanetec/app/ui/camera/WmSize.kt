package com.quanetec.app.ui.camera

/**
 * The burn-in text size, kept as a fraction of the image's SHORTER side: `stamp` draws at
 * `min(width, height) * frac`.
 */
enum class WmSize(val label: String, val frac: Float) {
    /**
     * On a 4000x3000 image these give about 78, 114 and 156 px text.
     */
    SMALL("S", 0.026f), MEDIUM("M", 0.038f), LARGE("L", 0.052f),
    ;
}

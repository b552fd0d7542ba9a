package com.quanetec.app.ui.map

/** Maps a pin's value onto the heat ramp's colour. */
internal object PinColourRamp : (Float) -> Int? {
    /**
     * Returns null when the ramp gives no colour for the value.
     */
    override fun invoke(value: Float): Int? = HeatmapOverlay.rampColor(value)
}

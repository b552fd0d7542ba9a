package com.quanetec.app.ui.insights

/**
 * The fitted shape report for one chart: the lean is the point estimate's side,
 * and the bounds tell whether that side holds at the entry and 95% levels.
 */

data class ShapeFit(
    val kHat: Double,
    val kLow95: Double,
    val kHigh95: Double,
    val kLowEntry: Double,
    val kHighEntry: Double,
    val p: Double,
    val events: Int,
    val censored: Int,
) {
    /**
     * A point estimate of exactly 1.0 leans LATER.
     */
    val lean: WaitLean get() = if (kHat > 1.0) WaitLean.SOONER else WaitLean.LATER

    /**
     * Each side must keep the whole interval past 1.0, so an interval that spans 1.0 clears
     * neither side.
     */
    fun clearsEntry(side: WaitLean): Boolean = when (side) {
        WaitLean.SOONER -> kLowEntry > 1.0
        WaitLean.LATER -> kHighEntry < 1.0
    }

    fun defends95(side: WaitLean): Boolean = when (side) {
        WaitLean.SOONER -> kLow95 > 1.0
        WaitLean.LATER -> kHigh95 < 1.0
    }
}

package com.quanetec.app.capture

/** A range of minutes, from [lowMin] to [highMin]. */
data class ZoneEstimate(val lowMin: Int, val highMin: Int) {
    /**
     * Prints as "low-high", for example "30-90".
     */
    override fun toString() = "$lowMin-$highMin"
}

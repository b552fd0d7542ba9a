package com.quanetec.app.ui.map

/**
 * The cells joined for the map: [measured] rate by seconds-per-offer ([OfferRate]); [dead]
 * were waited in long enough but never produced an event. Event-less cells too thin to call
 * dead stay out of both lists and are only counted in [thinDeadAreas].
 */
data class WaitAreas(
    val measured: List<AreaWait> = emptyList(),
    val dead: List<AreaWait> = emptyList(),
    val unmappedSamples: Int = 0,
    val noStaySamples: Int = 0,
    val thinDeadAreas: Int = 0,
    val typicalOfferWaitSeconds: Double? = null,
    val trackedSamples: Int = 0,
    val unlocatedSamples: Int = 0,
) {
    /** The two kinds a tap explains ([measured] and [dead]); thin cells never appear. */
    val tappable: List<AreaWait> get() = measured + dead

    /**
     * Only measured and dead count; a result with thin cells alone is still empty, though
     * thinDeadAreas and the sample counters may be non-zero.
     */
    val isEmpty: Boolean get() = measured.isEmpty() && dead.isEmpty()

    /** Every cell without an offer: dead cells plus thin ones. */
    val noOfferAreas: Int get() = dead.size + thinDeadAreas
}

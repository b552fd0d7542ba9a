package com.quanetec.app.data

/**
 * Pure gate for storefront geocode candidates.
 *
 * A candidate is accepted if its address is self-locating (it carries a disambiguator after the
 * first comma) or if it lands inside the footprint of the [reference] points: their bounding box
 * grown by [SPAN_MARGIN] of its span on each side.
 *
 * If the pool is too thin for a meaningful bounding box (fewer than [MIN_REFERENCE_POINTS] points,
 * or a zero-span pool) the footprint check rejects.
 *
 * No Android framework dependency: every rule here is plain arithmetic over (latitude, longitude)
 * pairs.
 */
object StoreGeocodeGate {

    /**
     * Minimum reference pool size before a bounding-box judgement is considered meaningful.
     */
    const val MIN_REFERENCE_POINTS: Int = 3

    /**
     * Fractional expansion applied to each side of the footprint's bounding-box span.
     */
    const val SPAN_MARGIN: Double = 0.5

    /**
     * True when [address] has non-blank text after its FIRST comma.
     */
    fun isSelfLocating(address: String): Boolean =
        address.substringAfter(',', missingDelimiterValue = "").isNotBlank()

    /**
     * Accepts [lat],[lng] for [address] if it is self-locating OR lands inside the footprint
     * defined by [reference].
     */
    fun accepts(address: String, lat: Double, lng: Double, reference: List<Pair<Double, Double>>): Boolean =
        isSelfLocating(address) || withinFootprint(lat, lng, reference)

    /**
     * True when ([lat],[lng]) falls inside [reference]'s bounding box grown by [SPAN_MARGIN] of its
     * span on each side. A zero-span pool, or one with fewer than [MIN_REFERENCE_POINTS] points,
     * has no box to judge against, so every candidate is treated as outside it.
     */
    fun withinFootprint(lat: Double, lng: Double, reference: List<Pair<Double, Double>>): Boolean {
        // Fewer than three points give no footprint, so every candidate is rejected.
        if (reference.size < MIN_REFERENCE_POINTS) return false
        val lats = reference.map { it.first }
        val lngs = reference.map { it.second }
        val minLat = lats.min()
        val maxLat = lats.max()
        val minLng = lngs.min()
        val maxLng = lngs.max()
        // The larger axis span pads both axes. Latitudes 10 to 12 and longitudes 20 to 20.5 give
        // span 2 and pad 1, accepting latitude 9 to 13 and longitude 19 to 21.5.
        val span = maxOf(maxLat - minLat, maxLng - minLng)
        // All reference points being identical gives span zero, and the candidate is rejected
        // rather than matched against a single point.
        if (span <= 0.0) return false
        val pad = span * SPAN_MARGIN
        // The bounds are inclusive, so a point exactly on the padded edge is accepted.
        return lat >= minLat - pad && lat <= maxLat + pad &&
            lng >= minLng - pad && lng <= maxLng + pad
    }
}

@file:JvmName("Prop22MarketKt")

package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery

/**
 * Matches an address ending `, CA 94105`, `, CA 94105-1234` or
 * `, CA 94105, USA`, capturing the two-letter state.
 */
private val STATE_ZIP_TAIL =
    Regex(""",\s*([A-Z]{2})\s+\d{5}(?:-\d{4})?(?:,\s*(?:USA|United States))?\s*$""")

/**
 * The two-letter state from a stored delivery address, or null when the
 * address does not carry one.
 */
fun usStateOf(displayAddress: String): String? =
    STATE_ZIP_TAIL.find(displayAddress.trim())?.groupValues?.get(1)

/** Share of deliveries with a readable state that must be in California. */
const val PROP22_CA_MIN_SHARE = 0.5

/**
 * Returns null rather than ELSEWHERE when no address yields a state, so the caller can fall back.
 */
private fun prop22MarketJudge(deliveries: List<AreaDelivery>): Prop22Market? {
    val states = deliveries.mapNotNull { usStateOf(it.displayAddress) }
    if (states.isEmpty()) return null           // no address reads: no claim
    val ca = states.count { it == "CA" }
    // Strictly more than half, so an even split such as 2 CA out of 4 is ELSEWHERE. Addresses
    // without a state are left out of the count.
    return if (ca > states.size * PROP22_CA_MIN_SHARE) Prop22Market.CALIFORNIA
    else Prop22Market.ELSEWHERE
}

/**
 * The market judged from deliveries at or after [since]; when none of those
 * has a readable state, all deliveries are judged, and failing that the
 * market is UNKNOWN.
 */
fun List<AreaDelivery>.prop22Market(since: Long): Prop22Market =
    prop22MarketJudge(filter { it.timestamp >= since })
        ?: prop22MarketJudge(this)
        ?: Prop22Market.UNKNOWN

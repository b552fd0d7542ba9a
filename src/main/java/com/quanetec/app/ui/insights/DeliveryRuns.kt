package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery
import com.quanetec.app.data.MileageStat

/*
 * Legs that share an offer group form one run; ungrouped legs count as their own run.
 */

/**
 * A run's miles from its legs' own readings: the single positive value they
 * agree on, or null when there is none or the legs disagree.
 */
fun runMiles(legs: List<AreaDelivery>): Double? {
    // Zero and negative readings are dropped before comparing, so a leg reading 0 does not make
    // the legs disagree. Two legs at 3.0 and 3.0 give 3.0; legs at 3.0 and 4.0 give null.
    val distinct = legs.mapNotNull { it.miles }.filter { it > 0 }.distinct()
    return if (distinct.size == 1) distinct.first() else null
}

/** Runs: each offer group's legs in input order, then each ungrouped leg on its own. */
fun runsOf(deliveries: List<AreaDelivery>): List<DeliveryRun> {
    // groupBy keeps groups in first-seen order and each group's legs in input order, so grouped
    // runs come out before ungrouped legs.
    val byRun = deliveries.filter { it.offerGroupId != null }.groupBy { it.offerGroupId!! }
    return (byRun.values + deliveries.filter { it.offerGroupId == null }.map { listOf(it) })
        .map { DeliveryRun(it, runMiles(it)) }
}

/**
 * Each leg paired with its run's per-leg miles share. Legs of runs without a
 * positive distance are left out.
 */
fun legsWithMiles(deliveries: List<AreaDelivery>): List<Pair<AreaDelivery, Double>> =
    runsOf(deliveries).flatMap { run ->
        val share = run.milesPerLeg()
        if (share == null || share <= 0.0) emptyList() else run.legs.map { it to share }
    }

/**
 * Miles driven [since], counted per run rather than per leg, together with the
 * number of legs in runs with a distance and the number of legs overall.
 */
fun mileageFrom(deliveries: List<AreaDelivery>, since: Long): MileageStat {
    val legs = deliveries.filter { it.timestamp >= since }
    // Runs with no positive distance add neither miles nor drives but their legs still count in
    // legs.
    val runs = runsOf(legs).filter { (it.miles ?: 0.0) > 0.0 }
    return MileageStat(
        miles = runs.sumOf { it.miles!! },
        deliveriesWithMiles = runs.sumOf { it.legs.size },
        totalDeliveries = legs.size,
    )
}

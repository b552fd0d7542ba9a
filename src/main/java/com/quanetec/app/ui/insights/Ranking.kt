package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery

typealias AreaOf = (String) -> String?

/** Minimum deliveries a bucket needs before it can be named leader or laggard. */
internal const val RANK_MIN_FOR_VERDICT = 5

/** Minimum legs with miles per neighborhood. */
internal const val AREA_MIN_DELIVERIES_WITH_MILES = 3

/** Minimum relative change in earnings per mile that counts as a trend. */
private const val TREND_MIN_CHANGE = 0.08

/** Minimum legs with miles each trend window needs. */
const val TREND_MIN_LEGS_PER_WINDOW = 3

/** Shared confidence gate: deliveries a neighborhood needs before it can be named leader or laggard. */
val AREA_MIN_FOR_VERDICT = maxOf(AREA_MIN_DELIVERIES_WITH_MILES, RANK_MIN_FOR_VERDICT)

/** Average tip per known tipAmountCents row, truncated; null when nothing is known. */
fun avgKnownTipCents(rows: List<AreaDelivery>): Int? {
    val known = rows.mapNotNull { it.tipAmountCents }
    // Integer division truncates: tips 100 and 101 average to 100.
    return if (known.isEmpty()) null else known.sum() / known.size
}

/**
 * Random-effects ranking of cells: each cell mean is shrunk toward the pooled
 * grand mean, weighted by the cell's sample size.
 */
private fun <K> shrinkBuckets(cells: Map<K, Cell>): Shrunk<K> {
    val nonEmpty = cells.filterValues { it.n > 0 }
    if (nonEmpty.isEmpty()) return Shrunk(emptyMap(), false, null)
    val v = varianceOf(nonEmpty.values)
    // Pooled mean is total sum over total count, so large cells weigh more than in an average of
    // cell means; e.g. cells (n=1, mean 10) and (n=3, mean 2) give 16/4 = 4, not 6.
    val grand = nonEmpty.values.sumOf { it.n }.let { n -> nonEmpty.values.sumOf { it.sum } / n }
    val shrunk = nonEmpty.mapValues { shrinkToward(it.value.mean, it.value.n, grand, v.k) }
    // Shrunk values are kept for every nonempty cell, but only cells with at least
    // RANK_MIN_FOR_VERDICT deliveries can be leader or laggard.
    val eligible = shrunk.filterKeys { nonEmpty.getValue(it).n >= RANK_MIN_FOR_VERDICT }
    // Between-cell variance too large to rank reliably.
    val canRank = v.k < 1000.0 && eligible.size >= 2
    val topEntry = eligible.maxByOrNull { it.value }
    val qualifiesTop = canRank && topEntry != null &&
        topEntry.value - bucketMargin(nonEmpty, v, topEntry.key) > grand
    val bottomEntry = eligible.minByOrNull { it.value }
    // The key check stops one bucket from being both leader and laggard when every eligible shrunk
    // value ties.
    val qualifiesBottom = canRank && bottomEntry != null && bottomEntry.key != topEntry?.key &&
        bottomEntry.value + bucketMargin(nonEmpty, v, bottomEntry.key) < grand
    return Shrunk(
        shrunk,
        qualifiesTop,
        bottomEntry?.takeIf { qualifiesBottom }?.key,
        topEntry?.takeIf { qualifiesTop }?.key,
        eligible.size >= 2,
    )
}

/** 95% margin of a bucket's shrunk mean (random-effects aware). */
private fun <K> bucketMargin(cells: Map<K, Cell>, v: Variance, key: K): Double {
    val cell = cells.getValue(key)
    val k = v.k
    // cell.n / (cell.n + k) is the shrink weight; it scales the sampling variance withinVar / n,
    // so a cell with n=4 and k=4 keeps half of it.
    val sv = kotlin.math.sqrt(cell.n / (cell.n + k) * v.withinVar / cell.n)
    return 1.96 * sv
}

/** A cell built from per-leg values. */
private fun cellOf(values: List<Double>): Cell {
    val c = Cell()
    values.forEach { v -> c.sum += v; c.sumSq += v * v; c.n++ }
    return c
}

/** Groups deliveries into buckets and ranks the buckets by shrunk earnings. */
fun rankByEarnings(
    deliveries: List<AreaDelivery>,
    bucketCount: Int,
    bucketOf: (AreaDelivery) -> Int,
    labelOf: (Int) -> String,
): Ranked<WhenStat> {
    if (deliveries.isEmpty()) return Ranked()
    // The earnings basis decides the ranking; raw tips only fill each
    // bucket's average-tip line.
    val basis = EarningsBasis(deliveries)
    // Buckets outside 0 until bucketCount are dropped before ranking and never get a label.
    val byBucket = deliveries.groupBy(bucketOf).filterKeys { it in 0 until bucketCount }
    val cells = byBucket.mapValues { (_, legs) -> cellOf(legs.map(basis::cents)) }
    val ranked = shrinkBuckets(cells)
    val stats = byBucket.mapNotNull { (bucket, legs) ->
        val rate = ranked.values[bucket] ?: return@mapNotNull null
        WhenStat(
            label = labelOf(bucket),
            avgCentsPerDelivery = Math.round(legs.sumOf(basis::cents) / legs.size).toInt(),
            modelAvgCentsPerDelivery = Math.round(rate).toInt(),
            deliveries = legs.size,
            avgTipCents = avgKnownTipCents(legs),
            order = bucket,
        )
    }.sortedBy { it.order }
    return Ranked(
        rows = stats,
        standsOut = ranked.standsOut,
        leader = ranked.leader?.let { labelOf(it) },
        laggard = ranked.laggard?.let { labelOf(it) },
        compared = ranked.compared,
    )
}

/**
 * Ranks neighborhoods by shrunk earnings per mile. When no neighborhood has
 * legs with miles, areas are listed by delivery count without a ranking.
 * Ranked areas get a trend comparing the last 30 days with the 30 days before.
 */
fun rankAreasByPerMile(
    deliveries: List<AreaDelivery>,
    now: Long = System.currentTimeMillis(),
    cityOf: AreaOf,
): Ranked<AreaStat> {
    if (deliveries.isEmpty()) return Ranked()
    // Miles divide each leg's basis earnings, never the raw tip.
    val basis = EarningsBasis(deliveries)
    // Deliveries whose address maps to no city are left out of every area, so the non-null
    // assertion below cannot fail.
    val byArea = deliveries.groupBy { cityOf(it.displayAddress) }.filterKeys { it != null }
        .mapKeys { (label, _) -> label!! }
    if (byArea.isEmpty()) return Ranked()
    val legs = legsWithMiles(deliveries)
    val legsByArea = legs.mapNotNull { (delivery, miles) -> cityOf(delivery.displayAddress)?.let { it to (delivery to miles) } }
        .groupBy({ it.first }, { it.second })
    val miled = legsByArea.mapValues { (_, rows) ->
        cellOf(rows.map { (delivery, miles) -> basis.cents(delivery) / miles })
    }.filterValues { it.n > 0 }
    // Without any miles there is nothing to divide by, so all numeric fields are zero and no trend
    // is computed.
    if (miled.isEmpty()) {
        // Nothing miles-ranked: sort by delivery count.
        return Ranked(
            byArea.map { (label, rows) ->
                AreaStat(label, 0, 0, avgKnownTipCents(rows), rows.size, 0, AreaTrend.NONE)
            }.sortedByDescending { it.deliveries },
            standsOut = false,
        )
    }
    val v = varianceOf(miled.values)
    val k = v.k
    // The pooled rate is total basis cents over total miles across every leg with miles, not a
    // mean of area rates.
    val grand = legs.sumOf { basis.cents(it.first) } / legs.sumOf { it.second }
    val perMile = legsByArea.mapValues { (_, rows) ->
        val m = rows.sumOf { it.second }
        // Rows here come from legsWithMiles, so m is normally positive; zero yields a rate of 0.0
        // instead of a division by zero.
        if (m > 0) rows.sumOf { (delivery, _) -> basis.cents(delivery) } / m else 0.0
    }
    val shrunk = miled.mapValues { (label, cell) -> shrinkToward(perMile.getValue(label), cell.n, grand, k) }
    // An area missing from miled counts as zero legs and is never eligible.
    val eligible = shrunk.filterKeys { (miled[it]?.n ?: 0) >= AREA_MIN_FOR_VERDICT }
    // Between-area variance too large to rank reliably.
    val canRank = v.k < 1000.0 && eligible.size >= 2
    val topEntry = eligible.maxByOrNull { it.value }
    val qualifiesTop = canRank && topEntry != null &&
        topEntry.value - areaMargin(miled, k, v, topEntry.key) > grand
    val bottomEntry = eligible.minByOrNull { it.value }
    val qualifiesBottom = canRank && bottomEntry != null && bottomEntry.key != topEntry?.key &&
        bottomEntry.value + areaMargin(miled, k, v, bottomEntry.key) < grand
    val stats = byArea.map { (label, rows) ->
        val legRows = legsByArea[label] ?: emptyList()
        AreaStat(
            label,
            Math.round(perMile[label] ?: 0.0).toInt(),
            Math.round(shrunk[label] ?: 0.0).toInt(),
            avgKnownTipCents(rows),
            rows.size,
            legRows.size,
            trendOf(rows, basis, now),
        )
    }.sortedWith(compareByDescending<AreaStat> { it.ranked }.thenByDescending { it.deliveriesWithMiles })
    // standsOut follows only the leader; a laggard alone does not set it.
    return Ranked(
        rows = stats,
        standsOut = qualifiesTop,
        leader = topEntry?.takeIf { qualifiesTop }?.key,
        laggard = bottomEntry?.takeIf { qualifiesBottom }?.key,
        compared = eligible.size >= 2,
    )
}

/** 95% margin of a neighborhood's shrunk earnings per mile. */
private fun areaMargin(
    miled: Map<String, Cell>, k: Double, v: Variance, label: String,
): Double {
    val cell = miled.getValue(label)
    val sv = kotlin.math.sqrt(cell.n / (cell.n + k) * v.withinVar / cell.n)
    return 1.96 * sv
}

/** Earnings per mile for one trend window; null with too few legs or no miles. */
private fun trendRate(basis: EarningsBasis, window: List<AreaDelivery>): Double? {
    val legs = legsWithMiles(window)
    val miles = legs.sumOf { it.second }
    // Both a minimum leg count and positive total miles are required; otherwise the window rate is
    // unknown.
    return if (legs.size >= TREND_MIN_LEGS_PER_WINDOW && miles > 0) {
        legs.sumOf { basis.cents(it.first) } / miles
    } else null
}

/**
 * Compares earnings per mile over the last 30 days with the 30 days before;
 * NONE when either window has too few legs or the earlier rate isn't positive.
 */
private fun trendOf(rows: List<AreaDelivery>, basis: EarningsBasis, now: Long): AreaTrend {
    // 30 and 60 days in milliseconds.
    val recent = rows.filter { it.timestamp >= now - 2_592_000_000L }
    val recentRate = trendRate(basis, recent) ?: return AreaTrend.NONE
    val prior = rows.filter { it.timestamp < now - 2_592_000_000L && it.timestamp >= now - 5_184_000_000L }
    val priorRate = trendRate(basis, prior) ?: return AreaTrend.NONE
    // A non-positive earlier rate would make the relative change undefined or flip its sign.
    if (priorRate <= 0.0) return AreaTrend.NONE
    // Relative change, e.g. 100 to 110 cents per mile gives 0.10, which is at least 0.08 and reads
    // as UP.
    val change = (recentRate - priorRate) / priorRate
    return when {
        change >= TREND_MIN_CHANGE -> AreaTrend.UP
        change <= -TREND_MIN_CHANGE -> AreaTrend.DOWN
        else -> AreaTrend.FLAT
    }
}

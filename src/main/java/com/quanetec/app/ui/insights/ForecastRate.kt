package com.quanetec.app.ui.insights

import com.quanetec.app.data.ForecastWaitExposure

/** Prior-sample ceiling for the empirical-Bayes pooling. */
const val FORECAST_RATE_MAX_PRIOR_HOURS = 1000.0

/**
 * Prior sample size (in hours) for pooling a cell toward its pool, from the across-cell
 * variance of rates: kappa = mean rate / variance of rates. Cells with no hours are ignored.
 * With fewer than 2 cells there is no spread to estimate, so the cap is returned; the cap is
 * also returned for a non-positive mean or a non-positive variance estimate.
 */
fun ratePriorHours(cells: Collection<RateCell>): Double {
    val live = cells.filter { it.hours > 0.0 }
    val totalHours = live.sumOf { it.hours }
    if (live.size < 2 || totalHours <= 0.0) return FORECAST_RATE_MAX_PRIOR_HOURS
    val mean = live.sumOf { it.events } / totalHours
    if (mean <= 0.0) return FORECAST_RATE_MAX_PRIOR_HOURS
    // Hour-weighted squared deviation of the cells' rates from the mean.
    val weightedSq = live.sumOf { it.hours * (it.rate - mean) * (it.rate - mean) }
    val weightedSqOfHours = live.sumOf { it.hours * it.hours }
    // With equal hours in n cells this is totalHours times (n-1)/n; it is zero when one cell holds
    // all the hours.
    val denom = totalHours - weightedSqOfHours / totalHours
    if (denom <= 0.0) return FORECAST_RATE_MAX_PRIOR_HOURS
    // Subtract the Poisson noise expected from the cells' own sampling.
    val variance = (weightedSq - (live.size - 1) * mean) / denom
    if (variance <= 0.0) return FORECAST_RATE_MAX_PRIOR_HOURS
    // A small spread across cells gives a large prior, so cells are pooled more strongly; the cap
    // bounds it.
    return (mean / variance).coerceIn(0.0, FORECAST_RATE_MAX_PRIOR_HOURS)
}

/** One cell's pooled rate: its own evidence pulled toward [prior] by a prior worth [betaHours].
 *  A missing cell, or one with no total weight, takes the prior as is. */
fun pooledRate(cell: RateCell?, prior: Double, betaHours: Double): Double {
    if (cell == null) return prior
    val denom = cell.hours + betaHours
    if (denom <= 0.0) return prior
    // Example: 4 events in 2 hours with prior rate 1 and beta 2 gives (4+2)/4 = 1.5.
    return (cell.events + betaHours * prior) / denom
}

/**
 * Per-hour demand rates for [targetDow]. Events and exposure are grouped into (dow, hour) cells;
 * the target day's rate is pooled toward the whole history's rate, and each of its hours toward
 * that day rate, each level with a prior from [ratePriorHours] over its own cells.
 */
fun forecastRates(
    exposure: List<ForecastWaitExposure>,
    targetDow: Int,
): ForecastRates {
    val cells = exposure.groupBy { it.dow to it.hour }.mapValues { (_, rows) ->
        RateCell(rows.sumOf { it.events }, rows.sumOf { it.exposureSec } / 3600.0)
    }
    // Day cells sum hours and events over every hour of that day.
    val dayCells = cells.entries.groupBy { it.key.first.toInt() }.mapValues { (_, entries) ->
        RateCell(entries.sumOf { it.value.events }, entries.sumOf { it.value.hours })
    }
    val wholeEvents = cells.values.sumOf { it.events }
    // Without any events every rate would be zero, so a fixed rate of 2 per hour stands in.
    if (wholeEvents == 0) {
        // No events at all: a uniform placeholder, flagged as assumed.
        return ForecastRates(DoubleArray(24) { 2.0 }, assumed = true, borrowed = false)
    }
    val wholeHours = cells.values.sumOf { it.hours }
    val wholeDemand = RateCell(wholeEvents, wholeHours).rate
    // The target day's rate pooled toward the whole, with a prior from the spread across days.
    val dowPooled = pooledRate(dayCells[targetDow], wholeDemand, ratePriorHours(dayCells.values))
    val priorHours = ratePriorHours(cells.values)
    // Each hour pooled toward the target day's pooled rate.
    val byHour = DoubleArray(24) { hour ->
        pooledRate(cells[targetDow to hour], dowPooled, priorHours)
    }
    // Borrowed: the target day has no events of its own, so its hours rest on the whole.
    val borrowed = dayCells[targetDow]?.events ?: 0 == 0
    return ForecastRates(
        byHour = byHour,
        assumed = false,
        borrowed = borrowed,
    )
}

package com.quanetec.app.ui.insights

import com.quanetec.app.data.ForecastDelivery
import com.quanetec.app.data.ForecastWaitExposure
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Deliveries per hour assumed until the record shows a pace. */
const val FORECAST_DEFAULT_PACE = 2.0

/**
 * Deliveries per hour of dashing: the gaps under an hour between consecutive deliveries are the
 * time it took; with fewer than two such gaps, [FORECAST_DEFAULT_PACE].
 */
fun paceDeliveriesPerHour(times: List<Long>): Double {
    val gaps = times.sorted().zipWithNext { a, b -> b - a }.filter { it in 1..3_600_000L }
    if (gaps.size < 2) return FORECAST_DEFAULT_PACE
    return gaps.size / (gaps.sum() / 3_600_000.0)
}

/**
 * The best hour still ahead on [dow]: the hour with 2+ of that weekday's deliveries whose average
 * pay, at [pacePerHour], is highest, named only when it beats the typical hourly rate. Fewer than 3
 * deliveries on that weekday, or none 2 to an hour, is THIN (the readiness rule).
 */
fun buildForecast(
    events: List<ForecastDelivery>,
    waits: List<ForecastWaitExposure>,
    pacePerHour: Double,
    hour: Int,
    dow: Int,
    dayLabel: String,
): DashForecast {
    fun pay(d: ForecastDelivery) = ((d.baseCents ?: 0) + (d.peakCents ?: 0) + (d.tipCents ?: 0)).toDouble()
    val day = events.filter { it.dow == dow }
    if (day.isEmpty()) return DashForecast(dayLabel = dayLabel)
    val typical = (events.map(::pay).average() * pacePerHour).roundToInt()
    val byHour = day.groupBy { hourOf(it.ts) }
    if (day.size < 3 || byHour.values.maxOf { it.size } < 2) {
        return DashForecast(ForecastState.THIN, dayLabel, typicalHourlyCents = typical, basisCount = day.size)
    }
    val rates = forecastRates(waits, dow)
    val best = byHour.filter { (h, rows) -> h >= hour && rows.size >= 2 }
        .maxByOrNull { (_, rows) -> rows.map(::pay).average() }
    val pays = best?.value?.map(::pay).orEmpty()
    val mean = if (pays.isEmpty()) 0.0 else pays.average()
    if (best == null || mean * pacePerHour <= typical) {
        return DashForecast(ForecastState.FLAT, dayLabel, typicalHourlyCents = typical, basisCount = day.size)
    }
    val sd = sqrt(pays.sumOf { (it - mean) * (it - mean) } / (pays.size - 1))
    val half = 1.96 * sd / sqrt(pays.size.toDouble())
    return DashForecast(
        state = ForecastState.READY,
        dayLabel = dayLabel,
        windowLabel = "${clockHour(best.key)}–${clockHour(best.key + 1)}",
        estHourlyCents = (mean * pacePerHour).roundToInt(),
        lowHourlyCents = ((mean - half).coerceAtLeast(0.0) * pacePerHour).roundToInt(),
        highHourlyCents = ((mean + half) * pacePerHour).roundToInt(),
        paceAssumed = rates.assumed,
        paceBorrowed = rates.borrowed,
        typicalHourlyCents = typical,
        imminent = best.key == hour,
        windowHours = 1,
        basisCount = day.size,
        winnerCount = pays.size,
    )
}

/** 0 → "12 AM", 18 → "6 PM". */
private fun clockHour(h: Int): String {
    val hh = h % 24
    return "${if (hh % 12 == 0) 12 else hh % 12} ${if (hh < 12) "AM" else "PM"}"
}

/*
 * Prices delivery mileage at the per-mile rates in a table of rate periods. Deliveries are grouped
 * into runs. Runs without positive miles are dropped. Each remaining run is dated by its earliest
 * leg, matched to a rate period and summed into cents. Miles with no matching period are totalled
 * separately.
 */
package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery
import com.quanetec.app.data.MileageStat
import java.util.Calendar

val IRS_BUSINESS_RATES: List<IrsRatePeriod> = listOf(
    IrsRatePeriod(2026, 7, 12, 76.0, "IR-2026-29"),
    IrsRatePeriod(2026, 1, 6, 72.5, "IR-2025-128"),
    IrsRatePeriod(2025, 1, 12, 70.0, "IR-2024-312")
)

internal val MONTHS: List<String> = listOf(
    "Jan", "Feb", "Mar", "Apr", "May", "Jun",
    "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
)

/**
 * The first period in table order whose year matches and whose month range holds the date wins;
 * null means no period covers it.
 */
fun irsRateAt(epochMs: Long, table: List<IrsRatePeriod> = IRS_BUSINESS_RATES): IrsRatePeriod? {
    val cal = Calendar.getInstance().apply { timeInMillis = epochMs }
    val year = cal.get(Calendar.YEAR)
    // Calendar months start at zero, so March gives 2 and becomes 3, which lands in the 2026
    // January–June row at 72.5.
    val month = cal.get(Calendar.MONTH) + 1
    return table.firstOrNull { it.year == year && month in it.fromMonth..it.toMonth }
}

fun valueMilesAtIrsRates(
    deliveries: List<AreaDelivery>,
    since: Long,
    table: List<IrsRatePeriod> = IRS_BUSINESS_RATES
): MileageValuation {
    // Legs are filtered by their own timestamp before grouping. mileageBetween instead groups
    // first and then filters by run date.
    val runs = runsOf(deliveries.filter { it.timestamp >= since })
        .filter { run -> (run.miles ?: 0.0) > 0.0 }
    return valueRuns(runs, table)
}

fun DeliveryRun.datedAt(): Long = legs.minOf { it.timestamp }

// Miles on runs outside every rate period stay unpriced.
private fun valueRuns(
    runs: List<DeliveryRun>,
    table: List<IrsRatePeriod>
): MileageValuation {
    var cents = 0.0
    var unpriced = 0.0
    // Keeps each period once. The filter at return then lists them in table order, not run order.
    val used = linkedSetOf<IrsRatePeriod>()
    runs.forEach { r ->
        val miles = r.miles!!
        val rate = irsRateAt(r.datedAt(), table)
        if (rate == null) {
            unpriced += miles
        } else {
            cents += miles * rate.centsPerMile
            used += rate
        }
    }
    // Cents are rounded once at the end, so 10.3 miles at 72.5 gives 746.75, which returns 747.
    return MileageValuation(
        Math.round(cents).toInt(),
        unpriced,
        table.filter { it in used }
    )
}

fun mileageBetween(
    deliveries: List<AreaDelivery>,
    from: Long,
    until: Long,
    table: List<IrsRatePeriod> = IRS_BUSINESS_RATES
): MileageView {
    // The window is half-open. Zero-mile runs stay here so allLegs counts their legs while
    // mileLegs does not.
    val inWindow = runsOf(deliveries).filter { it.datedAt() in from until until }
    val runs = inWindow.filter { run -> (run.miles ?: 0.0) > 0.0 }
    val miles = runs.sumOf { it.miles!! }
    val mileLegs = runs.sumOf { it.legs.size }
    val allLegs = inWindow.sumOf { it.legs.size }
    return MileageView(
        MileageStat(miles, mileLegs, allLegs),
        valueRuns(runs, table)
    )
}

/**
 * Long.MAX_VALUE leaves the current week and year-to-date windows open-ended.
 */
fun mileageCard(
    deliveries: List<AreaDelivery>,
    weekStart: Long,
    lastWeekStart: Long,
    startOfYear: Long
): MileageCard = MileageCard(
    mileageBetween(deliveries, weekStart, Long.MAX_VALUE),
    mileageBetween(deliveries, lastWeekStart, weekStart),
    mileageBetween(deliveries, startOfYear, Long.MAX_VALUE)
)

package com.quanetec.app.ui.insights

import com.quanetec.app.data.ForecastDelivery
import java.util.Calendar

/** How many weeks back a delivery still counts as recent. */
const val READINESS_TRAVELED_WEEKS = 4L
/** How many distinct recent days a weekday's deliveries must span. */
const val READINESS_TRAVELED_DAYS = 2
/**
 * Four weeks in milliseconds: 4 * 7 * 86,400,000 = 2,419,200,000.
 */
private const val READINESS_TRAVELED_MS = READINESS_TRAVELED_WEEKS * 7 * 86_400_000L

const val AREAS_ORDER_NOTE = "Listed by deliveries with miles, most first."
const val RANKED_ORDER_NOTE = "Listed in time order."
const val BEST_HOUR_NOT_AHEAD_YET = "best hour not ahead yet"
const val NOTHING_TO_COMPARE_YET = "nothing to compare yet"

/**
 * Order matters: deliveries owed come before same-hour deliveries, which come before the start
 * count, so only the most pressing need is phrased.
 */
fun forecastNeedPhrase(r: Readiness): String? = when {
    r.dayLabel.isEmpty() -> null
    r.deliveriesNeeded > 0 -> "${r.deliveriesNeeded} more ${r.dayLabel} ${plural(r.deliveriesNeeded, "delivery", "deliveries")}"
    r.hourDeliveriesNeeded > 0 ->
        "${r.hourDeliveriesNeeded} more ${plural(r.hourDeliveriesNeeded, "delivery", "deliveries")} in your busiest ${r.dayLabel} hour"
    r.startDeliveriesNeeded > 0 -> "${r.startDeliveriesNeeded} ${r.dayLabel} deliveries before it starts"
    else -> null // nothing left owed
}

/** What still has to happen before the ranked card appears, while the answer is held back. */
fun areasNeedPhrase(areas: Ranked<AreaStat>): String? {
    // Counts areas whose rows are not yet ranked; with none left filling, there is nothing to hold
    // back for.
    val filling = areas.rows.count { !it.ranked }
    if (filling == 0) return null
    return "$filling ${plural(filling, "area", "areas")} still filling in"
}

/** A flat forecast has no best hour to point at yet. */
fun forecastStillPhrase(f: DashForecast): String? =
    if (f.state == ForecastState.FLAT) BEST_HOUR_NOT_AHEAD_YET else null

/** The readiness phrase when something is still owed, otherwise the forecast's own hold. */
fun forecastNeed(f: DashForecast, r: Readiness): String? = forecastNeedPhrase(r) ?: forecastStillPhrase(f)

/**
 * A single row has nothing to compare against, so that check must come before the speaks check.
 */
fun rankedStillPhrase(r: Ranked<*>, unit: String): String? = when {
    r.rows.isEmpty() -> null
    r.rows.size == 1 -> NOTHING_TO_COMPARE_YET
    r.speaks -> null
    // The 5 here must agree with the count in rankedFloorSentence.
    !r.compared -> floorStillPhrase(unit, 5, "deliveries")
    else -> NOT_CLEAR_OF_AVERAGE_YET
}

fun areasStillPhrase(areas: Ranked<AreaStat>): String? {
    // While any area is still filling, areasNeedPhrase speaks instead, so this stays silent.
    if (areas.rows.any { !it.ranked }) return null
    val speaking = areas.rows.count { it.ranked }
    if (speaking == 0) return null
    if (speaking == 1) return NOTHING_TO_COMPARE_YET
    if (areas.speaks) return null
    return if (!areas.compared) {
        floorStillPhrase("area", AREA_MIN_FOR_VERDICT, "deliveries with miles")
    } else AREAS_NOT_CLEAR_OF_AVERAGE_YET
}

const val NOT_CLEAR_OF_AVERAGE_YET = "not clear of your average yet"

/** Names who has paid more and who less per delivery than the average; null when neither stands out. */
fun rankedVerdictSentence(leader: String?, laggard: String?): String? = when {
    leader != null && laggard != null -> "$leader has paid more per delivery than your average so far, $laggard less — markets shift, so re-check as weeks go by."
    leader != null -> "$leader has paid more per delivery than your average so far."
    laggard != null -> "$laggard has paid less per delivery than your average so far — markets shift, so re-check as weeks go by."
    else -> null
}

fun areasVerdictSentence(leader: String?, laggard: String?): String? = when {
    leader != null && laggard != null -> "A mile in $leader has paid more than your average mile so far, in $laggard less — markets shift, and where an order takes you isn't your call."
    leader != null -> "A mile in $leader has paid more than your average mile so far."
    laggard != null -> "A mile in $laggard has paid less than your average mile so far — markets shift, and where an order takes you isn't your call."
    else -> null
}

/** The verdict and the note a ranked card shows: verdict first, then the floor, then the no-leader note. */
fun rankedSurface(r: Ranked<*>, unit: String): Pair<String?, String?> {
    // A verdict wins over any floor or no-leader note.
    val verdict = rankedVerdictSentence(r.leader, r.laggard)
    val variety = r.rows.size > 1
    return when {
        // One bucket has no order to print: no note alongside its verdict.
        verdict != null -> verdict to (if (variety) RANKED_ORDER_NOTE else null)
        variety && !r.compared -> null to rankedFloorSentence(unit)
        variety -> null to rankedNoLeaderSentence()
        else -> null to null
    }
}

fun areasSurface(r: Ranked<AreaStat>): Pair<String?, String?> {
    val verdict = areasVerdictSentence(r.leader, r.laggard)
    // Unlike rankedSurface, only ranked areas count toward variety, so still-filling areas never
    // make a list worth ordering.
    val variety = r.rows.count { it.ranked } > 1
    return when {
        verdict != null -> verdict to (if (variety) AREAS_ORDER_NOTE else null)
        variety && !r.compared -> null to areasFloorSentence()
        variety -> null to areasNoLeaderSentence()
        else -> null to null
    }
}

fun rankedNoLeaderSentence(): String =
    "The best- and worst-looking haven't pulled clear of your average yet — listed in time order."

/** Plural of a bucket unit; "time of day" pluralises as "times of day". */
fun unitPlural(unit: String) = if (unit == "time of day") "times of day" else "${unit}s"

/** What still has to happen while fewer than two buckets meet the per-bucket floor. */
fun floorStillPhrase(unit: String, floor: Int, of: String): String =
    "fewer than 2 ${unitPlural(unit)} at $floor $of"

fun rankedFloorSentence(unit: String): String =
    "A $unit can be named once at least two ${unitPlural(unit)} each have 5 deliveries — listed in time order."

fun areasFloorSentence(): String =
    "An area can be named once at least two areas each have $AREA_MIN_FOR_VERDICT deliveries with miles. $AREAS_ORDER_NOTE"

fun areasNoLeaderSentence(): String =
    "The best- and worst-looking areas haven't pulled clear of your average mile yet. $AREAS_ORDER_NOTE"

const val AREAS_NOT_CLEAR_OF_AVERAGE_YET = "not clear of your average mile yet"

/** A key unique to the local calendar day: year * 1000 + day of year. */
private fun localDayKey(epochMs: Long): Int =
    Calendar.getInstance().apply { timeInMillis = epochMs }.let { it.get(Calendar.YEAR) * 1000 + it.get(Calendar.DAY_OF_YEAR) }

fun buildReadiness(
    forecast: DashForecast,
    targetDow: Int,
    deliveries: List<ForecastDelivery>,
    nowMs: Long,
    areas: List<AreaStat>,
    totalOffers: Int,
    hasZone: Boolean,
): Readiness {
    val rows = mutableListOf<ReadinessRow>()

    // Forecast conditional: only while the forecast is missing or thin.
    var needD = 0; var needH = 0; var needStart = 0; var cond: String? = null; var dayName = ""
    if (forecast.state == ForecastState.NONE || forecast.state == ForecastState.THIN) {
        val day = deliveries.filter { it.dow == targetDow }
        val dayCount = day.size
        // Deliveries are grouped by hour; the largest group is the busiest hour, or 0 when there
        // are none for this weekday.
        val hourMax = day.groupingBy { hourOf(it.ts) }.eachCount().values.maxOrNull() ?: 0
        val fresh = day.filter { it.ts >= nowMs - READINESS_TRAVELED_MS }
        // Several deliveries on the same local day count once, so three deliveries on one day give
        // traveled = 1.
        val traveled = fresh.map { localDayKey(it.ts) }.distinct().size
        val current = traveled >= READINESS_TRAVELED_DAYS
        // True when any delivery, on any weekday, falls within the recent window.
        val planned = deliveries.any { it.ts >= nowMs - READINESS_TRAVELED_MS }
        val label = forecast.dayLabel.ifEmpty { "this weekday" }
        dayName = label
        // Dashing recently, but this weekday's recent deliveries don't span enough days.
        if (!current && planned) {
            needStart = 3
            cond = "Dash on a $label? Where to dash next starts covering ${label}s once 3 $label deliveries land in the last 8 weeks, with 2 of them in the same hour."
        } else {
            // For example, 1 delivery on this weekday owes 2; 5 owe 0, never a negative count.
            needD = (3 - dayCount).coerceAtLeast(0)
            // With 3 deliveries and a busiest hour of 1, one more same-hour delivery is owed.
            needH = if (needD == 0) (2 - hourMax).coerceAtLeast(0) else 0 // owed only once the 3 are met

            // The extra sentence appears only when the day count is met but the deliveries are
            // spread out, which is the one case where the hour bar alone is what holds things
            // back.
            val conditionExplainsWhy = dayCount >= 3 && hourMax < 2
            val cap = if (conditionExplainsWhy) " Deliveries spread over different hours don't count toward that." else ""
            rows += ReadinessRow("Where to dash next", "It also needs 2 of them in the same hour — your busiest $label hour has $hourMax of the 2. Then it can name the $label hours that have actually paid you best, instead of an average.$cap", "$dayCount of 3 $label deliveries in the last 8 weeks")
        }
    }

    // Only still-filling areas make a row; the counts show the filling areas against all areas,
    // e.g. "2 of 5 areas".
    val filling = areas.filter { !it.ranked }
    if (filling.isNotEmpty()) {
        rows += ReadinessRow("Top areas", "An area appears on the card once 3 of its deliveries have miles, so its figure is worked out from your own deliveries rather than guessed. They fill as orders take you there; nothing to do.", "${filling.size} of ${areas.size} ${plural(areas.size, "area", "areas")} still filling in")
    }

    // Only this row is built unhomed, so it is the one that shows up in homelessRows.
    if (!hasZone) {
        rows += ReadinessRow("Zone busyness", "No dash zone set yet. Once one is set (Settings → Set your dash zone), this compares the wait shown in the Dasher app with the wait you actually got, inside your own zone rather than everywhere you've driven.", homed = false)
    }
    // The conditional and the progress row never appear together: the branches above set one or
    // the other.
    return Readiness(rows, cond, dayName, needD, needH, needStart)
}

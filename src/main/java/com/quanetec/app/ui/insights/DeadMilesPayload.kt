package com.quanetec.app.ui.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.quanetec.app.data.DashMileage
import com.quanetec.app.data.DashSession
import com.quanetec.app.data.WaitPosition
import com.quanetec.app.data.WaitSample
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Whether a dead-miles figure has a measurement behind it. */
enum class DeadMilesState { NONE, READY }

/** The dashes' mileage rollup beside the miles measured from wait trails. */
data class DeadMilesView(
    val mileage: DashMileage = DashMileage(),
    val historical: DeadMiles = DeadMiles(),
) {
    val hasMeasurement: Boolean get() = mileage.floorDashes > 0
    /** Nothing to show: no whole or trusted dash and no measured wait trail. */
    val isSilent: Boolean get() = !hasMeasurement && historical.state != DeadMilesState.READY
}

/** The dead-miles card's payload: the window's totals and one figure per week. */
data class DeadMilesPayload(
    val overall: DeadMilesView = DeadMilesView(),
    val weeks: List<DeadMiles> = emptyList(),
)

/** Miles driven while waiting, summed over each wait's trail (positions keyed by wait id). */
fun deadMilesFrom(waits: List<WaitSample>, positions: Map<Long, List<WaitPosition>>): DeadMiles {
    if (waits.isEmpty()) return DeadMiles()
    var miles = 0.0
    var measured = 0
    var unmeasurable = 0
    for (w in waits) {
        val trail = positions[w.id].orEmpty().sortedBy { it.observedAt }
        if (trail.size < 2) { unmeasurable++; continue }
        measured++
        miles += trail.zipWithNext { a, b -> milesBetween(a.latitude, a.longitude, b.latitude, b.longitude) }.sum()
    }
    return DeadMiles(
        state = if (measured > 0) DeadMilesState.READY else DeadMilesState.NONE,
        idleMiles = miles,
        measuredSpells = measured,
        unmeasurableSpells = unmeasurable,
        firstObservedMs = waits.minOf { it.capturedAt },
        lastObservedMs = waits.maxOf { it.capturedAt },
    )
}

/** One [DeadMiles] per local week from the week holding [since] through [now], oldest first. */
fun deadMilesWeeks(
    since: Long,
    now: Long,
    sessions: List<DashSession>,
    waits: List<WaitSample>,
    positions: Map<Long, List<WaitPosition>>,
): List<DeadMiles> {
    val weeks = mutableListOf<DeadMiles>()
    var start = startOfWeekMs(since)
    while (start <= now) {
        val end = startOfWeekMs(start + 8 * 86_400_000L)
        val inWeek = waits.filter { it.capturedAt in start until end }
        // A week with dashes but no measured trail still shows the trackers' idle miles.
        val tracked = sessions.filter { it.startedAt in start until end }.sumOf { it.idleMiles }
        val measured = deadMilesFrom(inWeek, positions)
        weeks += if (measured.state == DeadMilesState.NONE && tracked > 0) measured.copy(idleMiles = tracked) else measured
        start = end
    }
    return weeks
}

fun deadMilesInfo(p: DeadMilesPayload): List<String> = listOf(
    "Dead miles are the miles you drive with no order in hand: between a drop-off and the next pickup, or while " +
        "moving between waiting spots.",
    "The dash figure counts whole dashes only (plus salvaged ones that can be trusted as a floor); " +
        "${p.overall.mileage.floorDashes} dashes count toward it.",
    "The measured figure adds up the positions recorded during your waits; waits with fewer than two positions " +
        "can't be measured (${p.overall.historical.unmeasurableSpells} so far).",
)

@Composable
fun DeadMilesSection(p: DeadMilesPayload) {
    val o = p.overall
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (o.hasMeasurement) {
            CardClaim("${"%.1f".format(o.mileage.floorIdleMiles)} dead miles across ${o.mileage.floorDashes} dashes.")
        }
        if (o.historical.state == DeadMilesState.READY) {
            Qualifier(
                "${"%.1f".format(o.historical.idleMiles)} mi driven while waiting, over " +
                    "${o.historical.measuredSpells} measured waits.",
            )
        }
        p.weeks.lastOrNull()?.let { WindowNote("This week: ${"%.1f".format(it.idleMiles)} mi.") }
    }
}

private fun milesBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val hLat = sin(Math.toRadians(lat2 - lat1) / 2)
    val hLon = sin(Math.toRadians(lon2 - lon1) / 2)
    val a = hLat * hLat + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * hLon * hLon
    return 2 * 3958.8 * asin(sqrt(a))
}

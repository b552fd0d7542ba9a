/*
 * Ranks the places where waiting was followed by an offer, by pay earned per hour of waiting.
 * whereToWait gets each wait's legs from its trail and ties each wait to the offer captured
 * closest to it in time. It then builds one BoardRung per grid size on the ladder through rungAt
 * and keeps the finest size that chooseCellDegrees accepts. On that grid it pulls each spot's rate
 * toward the board-wide rate, decides whether one spot stands out or the whole board is
 * equivalent, adds day-part timing and gives each spot a distinct readable name. When no grid size
 * passes, abstainingBoard reports which gate failed.
 */
package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery
import com.quanetec.app.data.EngagedSegment
import com.quanetec.app.data.MapPoint
import com.quanetec.app.data.OfferCapture
import com.quanetec.app.data.WaitAttribution
import com.quanetec.app.data.WaitPosition
import com.quanetec.app.data.WaitSample
import com.quanetec.app.data.WaitStays
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A wait together with its attributed legs and stay evidence, computed once in whereToWait and
 * reused by rungAt for every grid size on the ladder.
 */
private class Judged(
    val spell: WaitSample,
    val legs: List<WaitAttribution.Leg>,
    val ev: WaitStays.Evidence,
)

/**
 * A grid size is accepted only if at least this many of its spots qualify; abstainingBoard uses
 * the same count to pick its gate.
 */
private const val MIN_SPOTS_TO_RANK = 3

const val SPOT_MIN_WAITS = 3

/**
 * An offer captured within this many milliseconds of a wait's capture, either side, is taken as
 * the offer that ended it.
 */
const val OFFER_TERMINATES_WAIT_MS = 2000L

const val RATEABLE_ABSTENTION =
    "No spot has both offers and waiting where you stayed put yet."

const val WHERE_TO_WAIT_ORDER_NOTE = "Listed by how many times you've waited at each."

/**
 * Accepted grid sizes need the offer weight at qualifying spots to exceed this share of the
 * imputed offers.
 */
const val BOARD_MIN_COVERAGE = 0.5

/**
 * The FEW_STAYS gate fires when kept waiting falls below this share of all waiting.
 */
const val FEW_STAYS_MAX_SHARE = 0.5

/**
 * Tried finest first, because chooseCellDegrees returns the first size that passes; one degree of
 * latitude is about 111 km, so the finest cell is roughly half a kilometre tall.
 */
private val CELL_LADDER = listOf(0.005, 0.01, 0.02, 0.04)

private const val MIN_OFFER_WEIGHT = 1.0

/**
 * Returns null when no offer was tied to a wait. Example: with 10 imputed offers, a rung with
 * three qualifying spots holding weight 5 fails, since 5 is not above 10 × 0.5; a coarser rung
 * with weight 6 passes and its size is returned.
 */
fun chooseCellDegrees(terminatingCount: Int, rungAt: (Double) -> BoardRung): Double? {
    if (terminatingCount <= 0) return null
    return CELL_LADDER.firstOrNull { cell ->
        val rung = rungAt(cell)
        rung.qualifying.size >= MIN_SPOTS_TO_RANK &&
            rung.qualifying.values.sumOf { it.offerWeight } > terminatingCount * BOARD_MIN_COVERAGE
    }
}

/**
 * floorSeconds comes from exposureFloorSeconds for the same rung, so the waiting bar grows with
 * typical wait length.
 */
fun qualifies(e: SpotEvidence, floorSeconds: Int): Boolean =
    e.spells >= SPOT_MIN_WAITS &&
        e.offerWeight >= MIN_OFFER_WEIGHT &&
        e.waitSeconds >= floorSeconds

/**
 * Wilson score interval for a share, clamped to 0..1, and the full 0..1 range when n is zero.
 * Example: 8 of 10 gives p 0.8, centre 0.992, half-width 0.255 and denominator 1.384, so roughly
 * 0.53 to 0.90.
 */
fun wilsonBounds(successes: Int, n: Int, z: Double = 1.96): Pair<Double, Double> {
    if (n <= 0) return 0.0 to 1.0
    val p = successes.toDouble() / n
    val z2 = z * z
    val denom = 1 + z2 / n
    val centre = p + z2 / (2 * n)
    val half = z * sqrt(p * (1 - p) / n + z2 / (4.0 * n * n))
    return ((centre - half) / denom).coerceIn(0.0, 1.0) to ((centre + half) / denom).coerceIn(0.0, 1.0)
}

/**
 * floor rather than truncation keeps negative coordinates in the right cell: latitude -0.001 at
 * 0.005 degrees gives row -1, not 0.
 */
private fun cellOfPoint(lat: Double, lon: Double, cellDegrees: Double): Pair<Int, Int> =
    floor(lat / cellDegrees).toInt() to floor(lon / cellDegrees).toInt()

/**
 * Results are in the wage basis only when a minutes model can be fitted from the segments and at
 * least one offer has positive miles; only then does delivery time count alongside waiting.
 */
fun whereToWait(
    offers: List<OfferCapture>,
    deliveries: List<AreaDelivery>,
    waits: List<WaitSample>,
    trails: Map<Long, List<WaitPosition>>,
    landmarks: List<MapPoint> = emptyList(),
    segments: List<EngagedSegment> = emptyList(),
): WhereToWaitView {
    val minutesModel = fitMinutes(segments)
    val avgMiles = offers.mapNotNull { it.miles }.filter { it > 0 }
        .average().takeIf { !it.isNaN() }
    val includesDelivery = minutesModel != null && avgMiles != null

    // Offers without coordinates cannot be placed, so when none have them the board abstains at
    // the first gate.
    val located = offers.filter { it.latitude != null && it.longitude != null }
    if (located.isEmpty()) {
        return WhereToWaitView(
            abstention = "No offers with a location recorded yet, so there's nothing to compare spots by.",
            gate = BoardGate.LOCATED_OFFERS,
            onWageBasis = includesDelivery,
        )
    }

    // Keyed by offer id, only for offers whose joined deliveries all carry a tip amount; the value
    // adds tip, base and peak, each missing part counting as zero. rungAt falls back to the
    // offer's payCents for offers left out.
    val paidTipByOffer: Map<Long, Int> = joinOffers(offers, deliveries)
        .filter { (_, ds) -> ds.all { it.tipAmountCents != null } }
        .associate { (offer, ds) ->
            offer.id to ds.sumOf { (it.tipAmountCents ?: 0) + (it.baseCents ?: 0) + (it.peakCents ?: 0) }
        }

    // Waits whose trail yields no legs are dropped; a wait with no trail entry is attributed
    // against an empty list.
    val judged = waits.mapNotNull { wait ->
        val trail = trails[wait.id].orEmpty()
        val legs = WaitAttribution.attribute(wait, trail)
        if (legs.isEmpty()) null else Judged(wait, legs, WaitStays.evaluate(wait, legs))
    }

    // Holds only the waits that were judged; rungAt uses it to read capture times for day-part
    // counts.
    val waitById = judged.associate { it.spell.id to it.spell }

    // The offer that ended each wait: the closest one captured within the termination window.
    val imputed = HashMap<Long, OfferCapture>()
    for (j in judged) {
        val wait = j.spell
        // Waits flagged endedWhileWaiting or with no heat-earning leg get no offer. Among offers
        // inside the window, ties in distance go to the first in list order, and unlocated offers
        // are candidates too.
        if (wait.endedWhileWaiting) continue
        if (j.legs.none { it.earnsHeat }) continue
        offers
            .filter { abs(it.capturedAt - wait.capturedAt) <= OFFER_TERMINATES_WAIT_MS }
            .minByOrNull { abs(it.capturedAt - wait.capturedAt) }
            ?.let { imputed[wait.id] = it }
    }

    // All four rungs are built up front, so the grid choice and abstainingBoard read the same
    // results.
    val ladder = CELL_LADDER.associateWith { cell ->
        rungAt(judged, imputed, paidTipByOffer, includesDelivery, avgMiles, minutesModel, waitById, cell)
    }

    // Sums every wait, including those dropped before judging, so it is the denominator for the
    // share of waiting kept.
    val parkedSeconds = waits.sumOf { it.waitSeconds }
    val kept = chooseCellDegrees(imputed.size) { ladder.getValue(it) }
    if (kept != null) {
        val rung = ladder.getValue(kept)
        val floor = rung.floorSeconds
        // Dropping cells with no waiting or no offer keeps the per-hour division below from
        // dividing by zero.
        val cells = rung.cells.filterValues { it.waitSeconds > 0 && it.offerWeight > 0.0 }
        if (cells.isEmpty()) {
            return WhereToWaitView(
                cellDegrees = kept,
                abstention = RATEABLE_ABSTENTION,
                gate = BoardGate.RATEABLE,
                onWageBasis = includesDelivery,
            )
        }

        val raw = cells.values.map { e ->
            val points = max(1, e.points)
            val lead = e.waitSeconds / 3600.0
            val delivery = if (includesDelivery) e.deliveryHours else null
            val lat = e.latSum / points
            val lon = e.lonSum / points
            val landmark = nearestLandmark(lat, lon, landmarks, kept)
            WaitSpot(
                lat,
                lon,
                landmark,
                e.offerWeight,
                e.earnedCents,
                e.waitSeconds,
                e.spells,
                e.censoredSpells,
                0.0,
                e.earnedCents * 3600.0 / e.waitSeconds,
                delivery?.let { lead + it },
                qualifies(e, floor),
                e.visitsByPart,
                paySqSum = e.paySqSum,
                payDeliverySum = e.payDeliverySum,
                deliverySqSum = e.deliverySqSum,
            )
        }

        val paidHours = raw.sumOf { it.leadHours }
        val grandRate = if (paidHours > 0) raw.sumOf { it.earnedCents } / paidHours else 0.0
        // Takes the upper middle of the waits when their count is even, and never less than one
        // second, so the pooling weight below stays defined.
        val medianWait = cells.values.map { it.waitSeconds.toDouble() }.sorted()[cells.values.size / 2]
            .coerceAtLeast(1.0)
        // Pull each spot's rate toward the board-wide rate, more strongly the less waiting it has.
        val poolRate = raw.map { spot ->
            val weightFull = spot.waitSeconds / (spot.waitSeconds + medianWait)
            spot.copy(rankCentsPerHour = spot.leadRate * weightFull + (1 - weightFull) * grandRate)
        }

        val rankedPool = poolRate.filter { it.ranked }
        val best = rankedPool.maxByOrNull { it.rankCentsPerHour }
        // A spot stands out only if at least two spots are ranked, the top pooled rate minus 1.96
        // of its error is still above the board rate, and no other ranked spot has a higher
        // unpooled rate.
        val standsOut = rankedPool.size > 1 && best != null &&
            best.rankCentsPerHour - 1.96 * best.leadError > grandRate &&
            rankedPool.none { spot ->
                spot !== best && spot.leadRate > best.leadRate
            }

        // Visit counts over four day parts are summed across ranked spots only. The busiest part,
        // with ties going to the lowest index, becomes the board timing only when its Wilson lower
        // bound is above one half.
        val totalVisits = MutableList(4) { 0 }
        for (spot in rankedPool) spot.visitsByPart.forEachIndexed { p, v -> totalVisits[p] += v }
        val grand = totalVisits.sum()
        val dayPart = totalVisits.indices.maxByOrNull { totalVisits[it] } ?: 0
        val (lower, _) = wilsonBounds(totalVisits[dayPart], grand)
        val timing = if (grand > 0 && lower > 0.5) {
            BoardTiming(dayPart, dayPartName(dayPart), totalVisits[dayPart], grand)
        } else {
            null
        }
        val withTiming = if (timing != null) {
            // Each spot's share in the busy part is compared with the share at all other spots.
            // Example: 9 of 10 visits gives about 0.65 to 0.93, so others at 12 of 30, or 0.4,
            // mark it MORE. Unranked spots always get null.
            poolRate.map { spot ->
                val spotVisits = spot.visitsByPart.sum()
                val inPart = spot.visitsByPart[dayPart]
                val othersInPart = totalVisits[dayPart] - inPart
                val othersTotal = grand - spotVisits
                val rate = if (othersTotal > 0) othersInPart.toDouble() / othersTotal else 0.0
                val (plo, phi) = wilsonBounds(inPart, spotVisits)
                spot.copy(
                    timingContrast = when {
                        !spot.ranked -> null
                        spotVisits == 0 || othersTotal == 0 -> null
                        rate < plo -> TimingContrast.MORE
                        rate > phi -> TimingContrast.LESS
                        else -> null
                    },
                )
            }
        } else {
            poolRate
        }

        // Ranked spots come first, then more waits first, matching WHERE_TO_WAIT_ORDER_NOTE rather
        // than the rate order.
        val ordered = withTiming
            .sortedWith(compareByDescending<WaitSpot> { it.ranked }.thenByDescending { it.spells })

        val rankedSpots = distinctRankedNames(ordered, landmarks)

        // Coverage is the offer weight that landed on ranked spots per imputed offer.
        val offersPerSpot = if (imputed.isNotEmpty()) {
            rankedPool.sumOf { it.offerWeight } / imputed.size
        } else {
            0.0
        }

        val keptHours = rung.keptSeconds / 3600.0
        val parkedHours = parkedSeconds / 3600.0
        val confidence = when {
            standsOut -> SpotConfidence.DIFFERENTIATED
            boardIsEquivalent(rankedPool) -> SpotConfidence.EQUIVALENT
            else -> SpotConfidence.UNKNOWN
        }

        return WhereToWaitView(
            spots = rankedSpots,
            cellDegrees = kept,
            coverage = offersPerSpot,
            standsOut = standsOut,
            totalWaitHours = keptHours,
            allWaitHours = parkedHours,
            confidence = confidence,
            timing = timing,
            onWageBasis = includesDelivery,
        )
    }

    // Reached when no grid size on the ladder passes chooseCellDegrees.
    return abstainingBoard(ladder.values, parkedSeconds)
        .copy(onWageBasis = includesDelivery)
}

/**
 * A true includesDelivery implies both the model and avgMiles are non-null, so the !! operators do
 * not throw. An offer without positive miles is costed at the average miles.
 */
private fun deliveryHoursOf(
    includesDelivery: Boolean,
    avgMiles: Double?,
    minutesModel: MinutesModel?,
    offer: OfferCapture,
): Double {
    if (!includesDelivery) return 0.0
    val miles = offer.miles?.takeIf { it > 0 } ?: avgMiles!!
    return minutesModel!!.minutesFor(miles) / 60.0
}

/**
 * Builds the evidence for one grid size. keptVisits splits each wait into visits keyed by cell,
 * and only PLACED waits count. Every visit adds its seconds to its cell, but pay, delivery hours
 * and their squares and cross products go only to visits marked as the offer cell, and only when
 * an offer was imputed. spells counts distinct waits touching a cell, and censoredSpells counts
 * those with a non-offer visit there. The sums of squares later feed rateError in
 * boardIsEquivalent.
 */
private fun rungAt(
    judged: List<Judged>,
    imputed: Map<Long, OfferCapture>,
    tipByOffer: Map<Long, Int>,
    includesDelivery: Boolean,
    avgMiles: Double?,
    minutesModel: MinutesModel?,
    waitById: Map<Long, WaitSample>,
    cellDegrees: Double,
): BoardRung {
    val cells = HashMap<Pair<Int, Int>, SpotEvidence>()
    val spellsAtCell = HashMap<Pair<Int, Int>, MutableSet<Long>>()
    val parkedAtCell = HashMap<Pair<Int, Int>, MutableSet<Long>>()
    val kept = ArrayList<Int>()
    var placed = 0
    for (j in judged) {
        // The split depends on the grid, which is why every rung reruns it.
        val split = WaitStays.keptVisits(j.spell, j.legs, j.ev) { lat, lon -> cellOfPoint(lat, lon, cellDegrees) }
        if (split.outcome != WaitStays.Outcome.PLACED) continue
        kept += split.visits.sumOf { it.seconds }
        val offer = imputed[j.spell.id]
        val tip = if (offer != null) (tipByOffer[offer.id] ?: offer.payCents ?: 0).toDouble() else 0.0
        val deliveryHours = if (offer != null) {
            deliveryHoursOf(includesDelivery, avgMiles, minutesModel, offer)
        } else {
            0.0
        }
        for (v in split.visits) {
            val carriesOffer = v.isOfferCell && offer != null
            if (carriesOffer) placed++
            val e = cells[v.cell] ?: SpotEvidence()
            cells[v.cell] = e.copy(
                latSum = e.latSum + v.latitude,
                lonSum = e.lonSum + v.longitude,
                points = e.points + 1,
                offerWeight = e.offerWeight + (if (carriesOffer) 1.0 else 0.0),
                earnedCents = e.earnedCents + (if (carriesOffer) tip else 0.0),
                waitSeconds = e.waitSeconds + v.seconds,
                deliveryHours = e.deliveryHours + (if (carriesOffer) deliveryHours else 0.0),
                paySqSum = e.paySqSum + (if (carriesOffer) tip * tip else 0.0),
                payDeliverySum = e.payDeliverySum + (if (carriesOffer) tip * deliveryHours else 0.0),
                deliverySqSum = e.deliverySqSum + (if (carriesOffer) deliveryHours * deliveryHours else 0.0),
            )
            spellsAtCell.getOrPut(v.cell) { mutableSetOf() }.add(j.spell.id)
            if (!v.isOfferCell) parkedAtCell.getOrPut(v.cell) { mutableSetOf() }.add(j.spell.id)
        }
    }
    // Day-part counts are per distinct wait in the cell, placed by the wait's capture time.
    val placedCells = cells.mapValues { (cell, evidence) ->
        val counts = MutableList(4) { 0 }
        for (id in spellsAtCell[cell].orEmpty()) {
            waitById[id]?.let { counts[dayPartIndexOf(it.capturedAt)]++ }
        }
        evidence.copy(
            spells = spellsAtCell[cell]?.size ?: 0,
            censoredSpells = parkedAtCell[cell]?.size ?: 0,
            visitsByPart = counts,
        )
    }
    return BoardRung(
        cells = placedCells,
        placedEvents = placed,
        keptSeconds = kept.sum(),
        floorSeconds = exposureFloorSeconds(kept),
    )
}

/**
 * Each statistic is the maximum over all rungs, so the figures may come from different grid sizes;
 * rungs holds one entry per ladder size, so maxOf has values. Gates are checked in order: too
 * little kept waiting, then coverage when some rung had enough qualifying spots, otherwise too few
 * spots. Example: 1.2 h kept of 4 h parked is below 2 h, so FEW_STAYS.
 */
private fun abstainingBoard(rungs: Collection<BoardRung>, parkedSeconds: Int): WhereToWaitView {
    val kept = rungs.maxOf { it.keptSeconds }
    val placed = rungs.maxOf { it.placedEvents }
    val bestQualifying = rungs.maxOf { it.qualifying.size }
    val keptHours = kept / 3600.0
    val totalWaitHours = parkedSeconds / 3600.0
    val base = WhereToWaitView(
        totalWaitHours = keptHours,
        allWaitHours = totalWaitHours,
        confidence = SpotConfidence.UNKNOWN,
    )
    if (parkedSeconds > 0 && kept < parkedSeconds * FEW_STAYS_MAX_SHARE) {
        return base.copy(
            abstention = "Only ${"%.1f".format(keptHours)} of your ${"%.1f".format(totalWaitHours)} h " +
                "of waiting shows you staying put in one place — not enough yet to compare spots.",
            gate = BoardGate.FEW_STAYS,
        )
    }
    if (bestQualifying >= MIN_SPOTS_TO_RANK) {
        return base.copy(
            abstention = "Half or fewer of the offers that ended your waits reached you at spots " +
                "with enough waiting to rate — too few yet to compare them.",
            gate = BoardGate.COVERAGE,
        )
    }
    return base.copy(
        abstention = "Not enough spots to compare yet: that needs $MIN_SPOTS_TO_RANK, each with " +
            "$SPOT_MIN_WAITS parked waits and an offer. Offers that came while parked: $placed.",
        gate = BoardGate.SPOTS,
        spotsShort = (MIN_SPOTS_TO_RANK - bestQualifying).coerceAtLeast(1),
    )
}

/**
 * Distances are in degrees, with east-west scaled by the cosine of latitude. A landmark more than
 * two cells away gives no name. One within a quarter cell gives the bare short name; otherwise the
 * dominant axis picks the side, so a spot mostly north of it reads "(north side)".
 */
private fun nearestLandmark(
    lat: Double,
    lon: Double,
    landmarks: List<MapPoint>,
    cellDegrees: Double,
): String? {
    if (landmarks.isEmpty()) return null
    val nearest = nearestPoint(lat, lon, landmarks) ?: return null
    val dLat = nearest.latitude - lat
    val dLon = (nearest.longitude - lon) * cos(Math.toRadians(lat))
    val distance = sqrt(dLat * dLat + dLon * dLon)
    if (distance > cellDegrees * 2) return null
    val short = shortPlace(nearest.displayAddress) ?: return null
    if (distance < cellDegrees * 0.25) return short
    val side = when {
        abs(dLat) > abs(dLon) -> if (lat > nearest.latitude) "north" else "south"
        else -> if (lon > nearest.longitude) "east" else "west"
    }
    return "$short ($side side)"
}

private fun nearestPoint(lat: Double, lon: Double, points: List<MapPoint>): MapPoint? =
    points.minByOrNull { p ->
        val dLat = p.latitude - lat
        val dLon = (p.longitude - lon) * cos(Math.toRadians(lat))
        dLat * dLat + dLon * dLon
    }

/**
 * Three times the upper median of kept wait lengths: 300, 600, 900 and 1200 s give 900 × 3 = 2700
 * s.
 */
private fun exposureFloorSeconds(spellSeconds: List<Int>): Int {
    if (spellSeconds.isEmpty()) return 0
    val sorted = spellSeconds.sorted()
    return sorted[sorted.size / 2] * 3
}

/**
 * Collects names shared by two or more ranked spots; unnamed spots never count as clashing.
 */
private fun repeatedNames(spots: List<WaitSpot>): Set<String?> =
    spots
        .filter { it.ranked && it.nearest != null }
        .groupBy { it.nearest }
        .filterValues { it.size > 1 }
        .keys

/**
 * The first pass renames clashing spots by distance and bearing from their nearest landmark, and
 * any that still clash after it fall back to coordinates. The input is returned unchanged when
 * nothing clashes.
 */
private fun distinctRankedNames(spots: List<WaitSpot>, landmarks: List<MapPoint>): List<WaitSpot> {
    var current = spots
    var dupes = repeatedNames(current)
    if (dupes.isEmpty()) return spots
    current = current.map { spot ->
        if (spot.ranked && spot.nearest in dupes) relabelDuplicate(spot, landmarks) else spot
    }
    dupes = repeatedNames(current)
    return current.map { spot ->
        if (spot.ranked && spot.nearest in dupes) withCoordinateName(spot) else spot
    }
}

/**
 * Falls back to coordinates when there is no landmark, no short name, or the distance rounds to
 * 0.0 miles. Otherwise the label reads, for example, "0.3 mi NE of Main St".
 */
private fun relabelDuplicate(spot: WaitSpot, landmarks: List<MapPoint>): WaitSpot {
    val nearest = nearestPoint(spot.latitude, spot.longitude, landmarks)
        ?: return withCoordinateName(spot)
    val short = shortPlace(nearest.displayAddress) ?: return withCoordinateName(spot)
    val miles = haversineMiles(nearest.latitude, nearest.longitude, spot.latitude, spot.longitude)
    if (Math.round(miles * 10) == 0L) return withCoordinateName(spot)
    val bearing = bearing8(nearest.latitude, nearest.longitude, spot.latitude, spot.longitude)
    return spot.copy(
        nearest = "${"%.1f".format(miles)} mi $bearing of $short",
        nearestIsLandmark = false,
    )
}

private fun withCoordinateName(spot: WaitSpot): WaitSpot =
    spot.copy(nearest = spotCoordinates(spot), nearestIsLandmark = false)

/**
 * Haversine distance using a mean Earth radius of 3958.8 miles.
 */
private fun haversineMiles(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val hLat = sin(Math.toRadians(lat2 - lat1) / 2)
    val hLon = sin(Math.toRadians(lon2 - lon1) / 2)
    val a = hLat * hLat + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * (hLon * hLon)
    return 2 * 3958.8 * asin(sqrt(a))
}

// Compass direction on a flat local approximation, east-west scaled by the cosine of the latitude.
private fun bearing8(lat1: Double, lon1: Double, lat2: Double, lon2: Double): String {
    val x = (lon2 - lon1) * cos(Math.toRadians(lat1))
    val y = lat2 - lat1
    // atan2(x, y) measures clockwise from north; adding 22.5 and dividing by 45 snaps to eight
    // sectors, so 30° becomes NE and 350° wraps to N.
    val degrees = (Math.toDegrees(atan2(x, y)) + 360.0) % 360.0
    return listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")[((degrees + 22.5) / 45.0).toInt() % 8]
}

/**
 * The first comma part loses a leading house number, keeping the full part if nothing remains. The
 * second part is appended unless it is two capitals followed by five digits. Example: "12 Main St,
 * Springfield, IL 62701" gives "Main St, Springfield".
 */
private fun shortPlace(displayAddress: String): String? {
    val parts = displayAddress.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    if (parts.isEmpty()) return null
    val street = parts[0].replace(Regex("^\\d+\\s*"), "").trim().ifEmpty { parts[0] }
    val second = parts.getOrNull(1)
        ?.takeIf { !it.matches(Regex("[A-Z]{2}\\s+\\d{5}.*")) }
    return if (second.isNullOrBlank()) street else "$street, $second"
}

/**
 * The index counts ranked spots only, and there is none unless the board stands out.
 */
fun leaderIndex(view: WhereToWaitView): Int? {
    if (!view.standsOut) return null
    val ranked = view.spots.filter { it.ranked }
    return ranked.maxByOrNull { it.rankCentsPerHour }?.let { ranked.indexOf(it) }
}

fun spotLabel(spot: WaitSpot): String {
    val named = spot.nearest?.let { if (spot.nearestIsLandmark) "near $it" else it }
    return named ?: spotCoordinates(spot)
}

fun spotCoordinates(spot: WaitSpot): String =
    "%.4f, %.4f".format(spot.latitude, spot.longitude)

fun leaderNameSentence(view: WhereToWaitView): String? {
    val index = leaderIndex(view) ?: return null
    val leader = view.spots.filter { it.ranked }.getOrNull(index) ?: return null
    val name = spotLabel(leader)
    // Coordinate labels, including those set by withCoordinateName, get "at" in front so the
    // sentence reads naturally.
    val place = if (name == spotCoordinates(leader)) "at $name" else name
    return "That spot is $place."
}

/**
 * Compares every ranked spot with the pooled rate q, total earnings over total lead hours. Each
 * spot's gap from q plus 1.96 times its combined error must fit within 10% of q. Example: q 2000
 * gives a bar of 200; a 2100 spot with errors 40 and 30 adds 100 + 98 = 198, which fits.
 */
private fun boardIsEquivalent(ranked: List<WaitSpot>): Boolean {
    if (ranked.size < 2) return false
    val earned = ranked.sumOf { it.earnedCents }
    val offers = ranked.sumOf { it.offerWeight }
    val hours = ranked.sumOf { it.leadHours }
    if (earned <= 0 || offers <= 0 || hours <= 0) return false
    val rateBar = (earned / hours) * EQUIVALENCE_BAND_FRACTION
    val q = earned / hours
    val qErr = rateError(
        earned,
        ranked.sumOf { it.paySqSum },
        ranked.sumOf { it.payDeliverySum },
        ranked.sumOf { it.deliverySqSum },
        hours,
    )
    return ranked.all { spot ->
        val error = 1.96 * sqrt(spot.leadError * spot.leadError + qErr * qErr)
        abs(spot.leadRate - q) + error <= rateBar
    }
}

const val EQUIVALENCE_BAND_FRACTION = 0.10

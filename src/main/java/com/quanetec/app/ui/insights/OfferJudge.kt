package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery
import com.quanetec.app.data.EngagedSegment
import com.quanetec.app.data.OfferCapture
import com.quanetec.app.data.OfferRate
import com.quanetec.app.data.WaitSample
import java.util.Calendar
import java.util.Random
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Offer-vs-wait judgment: composes [DurationModel] (what taking an offer costs in time)
 * with [OfferRate] (how often offers arrive while waiting) to compare fixed skip
 * thresholds against taking everything. Gates that aren't met are returned as a plain
 * blocking reason together with how much evidence is still missing.
 */

/** Quantiles of the priced offers' $/hour used as the fixed skip thresholds. */
val PRE_DECLARED_QUANTILES: List<Double> = listOf(0.25, 0.5)

// Evidence gates, rendered as plain blocking reasons.
const val JUDGE_MIN_SEGMENTS: Int = 15 // delivery segments with distance and duration
const val JUDGE_MIN_OFFERS: Int = 20 // joined / priced offers
const val JUDGE_MIN_DAYS: Int = 6 // observed days needed for the day-block bootstrap
const val JUDGE_BOOTSTRAP_DRAWS: Int = 2000
const val JUDGE_TAIL: Double = 0.025
const val PAY_BAND_MAX: Int = 4
const val PAY_BAND_MIN_PAIRS: Int = 5 // pairs per pay band

/** Least-squares fit of trip minutes against miles over the usable segments. */
fun fitMinutes(segments: List<EngagedSegment>): MinutesModel? {
    val usable = segments.filter { it.endedAt > it.startedAt && it.miles > 0.0 }
    if (usable.size < JUDGE_MIN_SEGMENTS) return null
    val n = usable.size
    val miles = usable.map { it.miles }
    val minutes = usable.map { (it.endedAt - it.startedAt) / 60_000.0 }
    val sumX = miles.sum()
    val sumY = minutes.sum()
    val sumXX = miles.sumOf { it * it }
    val sumXY = miles.indices.sumOf { miles[it] * minutes[it] }
    val count = n.toDouble()
    val denom = sumXX * count - sumX * sumX
    // A zero denominator means every usable segment has the same miles, so no slope can be fitted.
    if (denom <= 0.0) return null
    val slope = (sumXY * count - sumX * sumY) / denom
    val intercept = (sumY - sumX * slope) / count
    val sse = miles.indices.sumOf {
        val residual = minutes[it] - (miles[it] * slope + intercept)
        residual * residual
    }
    // Divides by n - 2 for the two fitted parameters; the maxOf guard only matters below the
    // 15-segment gate.
    val residualSd = sqrt(sse / maxOf(1, n - 2))
    return MinutesModel(slope, intercept, n, residualSd)
}

/** (shown pay, realized pay) in cents for each joined offer whose runs are all tipped. */
fun shownRealizedPairs(joined: List<Pair<OfferCapture, List<AreaDelivery>>>): List<Pair<Int, Int>> =
    joined.mapNotNull { (capture, runs) ->
        val shown = capture.payCents ?: return@mapNotNull null
        if (shown <= 0) return@mapNotNull null
        if (!runs.all { it.tipAmountCents != null }) return@mapNotNull null
        // Missing base or peak amounts count as zero; tips were checked non-null just above.
        val realized = runs.sumOf { (it.tipAmountCents ?: 0) + (it.baseCents ?: 0) + (it.peakCents ?: 0) }
        if (realized > 0) shown to realized else null
    }

/** Lower edges of the shown-pay bands: 0 plus evenly spaced ranks of the sorted pay. */
fun payBandEdges(shown: List<Int>): List<Int> {
    val bands = minOf(PAY_BAND_MAX, shown.size / PAY_BAND_MIN_PAIRS)
    if (bands <= 1) return listOf(0)
    val sorted = shown.sorted()
    // With 20 pairs there are 4 bands, edges at ranks 5, 10 and 15 of the sorted pay; duplicated
    // pay values collapse through distinct.
    return (listOf(0) + (1 until bands).map { sorted[sorted.size * it / bands] }).distinct().sorted()
}

/** Realized-to-shown pay ratio per band (at least 1.0); an empty band keeps the previous ratio. */
fun fitPayMapping(pairs: List<Pair<Int, Int>>): PayMapping? {
    if (pairs.size < JUDGE_MIN_OFFERS) return null
    val edges = payBandEdges(pairs.map { it.first })
    var ratio = 1.0
    val bands = edges.map { low ->
        val high = edges.firstOrNull { it > low } ?: Int.MAX_VALUE
        val inBand = pairs.filter { low <= it.first && it.first < high }
        if (inBand.isEmpty()) {
            low to ratio
        } else {
            // The ratio is floored at 1.0, so realized pay is never assumed below shown pay; an
            // empty band carries the previous band's ratio forward.
            ratio = (inBand.sumOf { it.second.toDouble() } / inBand.sumOf { it.first.toDouble() })
                .coerceAtLeast(1.0)
            low to ratio
        }
    }
    return PayMapping(bands, pairs.size)
}

fun judgeAbstention(gate: JudgeGate, matched: Int = 0): String = when (gate) {
    JudgeGate.TRACKED_DELIVERIES ->
        "Can't work out what offers pay per hour yet — that needs more measured deliveries to learn how long a trip of a given distance takes."
    JudgeGate.MATCHED_OFFERS ->
        "Not enough trips yet — comparing strategies needs 20 offers you took that Tipper matched to a delivery, and there are $matched so far."
    JudgeGate.TRACKED_WAITING ->
        "No waiting between offers has been tracked yet, so there's no way to weigh taking an offer against waiting for the next one."
    JudgeGate.PRICED_OFFERS ->
        "Not enough offers with both pay and distance recorded yet."
    JudgeGate.OFFER_ARRIVALS ->
        "No wait has ended in an offer yet, so there's no way to tell how often offers come."
}

/**
 * Joins each offer to the delivery group whose id (a timestamp) lies within [toleranceMs]
 * of its capture time. The join is kept only when exactly one group is near the offer
 * and exactly one offer is near that group.
 */
fun joinOffers(
    offers: List<OfferCapture>,
    deliveries: List<AreaDelivery>,
    toleranceMs: Long = 5_000L,
): List<Pair<OfferCapture, List<AreaDelivery>>> {
    val groups = deliveries.filter { it.offerGroupId != null }.groupBy { it.offerGroupId!! }
    fun near(groupId: Long, capturedAt: Long): Boolean = abs(groupId - capturedAt) <= toleranceMs
    return offers.mapNotNull { capture ->
        val groupId = groups.keys.singleOrNull { near(it, capture.capturedAt) } ?: return@mapNotNull null
        // The reverse check counts every offer near the chosen group, so two captures within the
        // tolerance of one group drop both offers rather than picking one.
        if (offers.count { near(groupId, it.capturedAt) } == 1) capture to groups.getValue(groupId) else null
    }
}

/**
 * Judge the offers: compares the fixed skip thresholds against taking everything, with
 * day-block bootstrap intervals when enough days were observed. Gates are returned as
 * blocking reasons. [waits] supplies the wait hours and how often a wait ended in an offer.
 */
fun judgeOffers(
    offers: List<OfferCapture>,
    deliveries: List<AreaDelivery>,
    segments: List<EngagedSegment>,
    waits: List<WaitSample>,
): OfferJudgment {
    val totalOffers = offers.size

    // Span is the time between the first and last capture in days; fewer than two offers give
    // zero.
    val spanDays =
        if (totalOffers < 2) 0.0
        else (offers.maxOf { it.capturedAt } - offers.minOf { it.capturedAt }) / 86_400_000.0

    val pairs = joinOffers(offers, deliveries)
    // The pay mapping is fitted before the gates so every returned judgment can carry it, even
    // when blocked.
    val payMap = fitPayMapping(shownRealizedPairs(pairs))

    // Gate (1): enough measured deliveries to fit minutes-per-mile at all.
    val minutes =
        fitMinutes(segments)
            ?: return OfferJudgment(
                payMapping = payMap,
                abstention = judgeAbstention(JudgeGate.TRACKED_DELIVERIES),
                gate = JudgeGate.TRACKED_DELIVERIES,
                gateShort = (JUDGE_MIN_SEGMENTS - segments.count { it.endedAt > it.startedAt && it.miles > 0.0 })
                    .coerceAtLeast(0),
            )
    val duration = DurationModel(minutes, chooseAllowance(allowanceRows(offers, segments)))

    // Gate (2): enough joined offers to replay.
    if (pairs.size < JUDGE_MIN_OFFERS) {
        return OfferJudgment(
            pairs.size,
            minutes = minutes,
            duration = duration,
            payMapping = payMap,
            abstention = judgeAbstention(JudgeGate.MATCHED_OFFERS, pairs.size),
            gate = JudgeGate.MATCHED_OFFERS,
            gateShort = JUDGE_MIN_OFFERS - pairs.size,
        )
    }

    // Gate (3): measured waiting to weigh the wait against.
    val waitHours = waits.sumOf { it.waitSeconds.toDouble() } / 3600.0
    if (waitHours <= 0.0) {
        return OfferJudgment(
            pairs.size,
            minutes = minutes,
            duration = duration,
            payMapping = payMap,
            abstention = judgeAbstention(JudgeGate.TRACKED_WAITING),
            gate = JudgeGate.TRACKED_WAITING,
        )
    }

    // Realized pay and estimated hours per joined offer. Offers with no positive distance,
    // an untipped run or no pay stay out; [modeled] counts estimates not based on miles alone.
    var modeled = 0
    val priced = mutableListOf<PricedOffer>()
    for ((offer, runs) in pairs) {
        // Distance from the delivery runs is preferred over the miles captured with the offer.
        val miles = runMiles(runs) ?: offer.miles
        if (miles == null || miles <= 0.0) continue
        // Untipped runs would understate realized pay, so such offers are left out.
        if (!runs.all { it.tipAmountCents != null }) continue
        val payCents = runs.sumOf { ((it.tipAmountCents ?: 0) + (it.baseCents ?: 0) + (it.peakCents ?: 0)).toDouble() }
        if (payCents <= 0.0) continue
        val est = duration.estimate(offer, miles)
        if (est.basis != DurationBasis.MILES) modeled++
        priced += PricedOffer(payCents, est.minutes / 60.0, offer.platinum, offer.capturedAt)
    }

    // Gate: enough fully measured offers to replay.
    if (priced.size < JUDGE_MIN_OFFERS) {
        return OfferJudgment(
            priced.size,
            minutes = minutes,
            duration = duration,
            payMapping = payMap,
            abstention = judgeAbstention(JudgeGate.PRICED_OFFERS),
            gate = JudgeGate.PRICED_OFFERS,
            gateShort = JUDGE_MIN_OFFERS - priced.size,
        )
    }

    val takeHours = priced.sumOf { it.hours }

    // The arrival baseline: how many offers arrive per hour of waiting.
    val arrivals = waits.count { !it.endedWhileWaiting }
    val meanSpareSeconds = OfferRate.meanSecondsPerOffer(waitHours * 3600.0, arrivals)
    // A null mean means no arrivals, which falls through to the OFFER_ARRIVALS gate below.
    if (meanSpareSeconds != null) {
        // meanSpareSeconds is seconds per offer, so 3600 / 180 seconds gives 20 offers per hour of
        // waiting.
        val spareRatePerHrCents = 3600.0 / meanSpareSeconds
        val policies = replay(priced, spareRatePerHrCents, waitHours, takeHours, spanDays)
        // The average spreads all realized pay over trip and wait hours together, so it sits below
        // the pure per-trip rate.
        val realizedAverage = priced.sumOf { it.payCents } / (takeHours + waitHours)
        val belowCurrent = priced.count { it.perHourCents < realizedAverage }
        return OfferJudgment(
            priced.size, realizedAverage, belowCurrent, waitHours, takeHours,
            spareRatePerHrCents, minutes, duration, modeled, payMap, policies,
        )
    }
    return OfferJudgment(
        priced.size,
        minutes = minutes,
        duration = duration,
        payMapping = payMap,
        abstention = judgeAbstention(JudgeGate.OFFER_ARRIVALS),
        gate = JudgeGate.OFFER_ARRIVALS,
    )
}

/**
 * Replays the fixed thresholds (take everything, then the [PRE_DECLARED_QUANTILES] of
 * $/hour) over the priced offers and reports each one's rate and monthly gain over taking
 * everything. With at least [JUDGE_MIN_DAYS] observed days the gain gets a seeded
 * day-block bootstrap interval; otherwise the interval is left unbounded.
 */
private fun replay(
    priced: List<PricedOffer>,
    spareRatePerHrCents: Double,
    waitHours: Double,
    takeHours: Double,
    spanDays: Double,
    dayOf: (Long) -> Long = ::localDayOf,
): List<PolicyResult> {
    val sorted = priced.map { it.perHourCents }.sorted()
    val floors = listOf(0.0) + PRE_DECLARED_QUANTILES.map { q ->
        sorted[(sorted.size * q).toInt().coerceIn(0, sorted.size - 1)]
    }
    val labels = listOf("Take everything", "Skip the cheapest quarter", "Skip the cheaper half")
    val windowHours = takeHours + waitHours
    // Scales the observed hours to a 30-day month; with 40 hours over 10 days that is 120 hours
    // per month. A span of zero days yields zero gain.
    val availablePerMonth = if (spanDays > 0.0) windowHours / spanDays * 30.0 else 0.0

    val baseHere = replayRateAt(spareRatePerHrCents, priced, 0.0)

    // Days are keyed by local calendar day, so the bootstrap unit follows the device's time zone.
    val days = priced.groupBy { dayOf(it.capturedAt) }.values.toList()
    if (days.size < JUDGE_MIN_DAYS) {
        // Too few observed days to resample: report the thresholds without an interval.
        return floors.indices.map { i ->
            val rate = replayRateAt(spareRatePerHrCents, priced, floors[i])
            val label = labels.getOrElse(i) { "Threshold ${i + 1}" }
            PolicyResult(
                label, floors[i], priced.count { it.perHourCents >= floors[i] }, rate,
                (rate - baseHere) * availablePerMonth, Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY,
            )
        }
    }
    // A fixed seed makes the intervals repeat exactly for the same data.
    val rng = Random(20260824L) // deterministic
    val gainSamples = Array(floors.size) { DoubleArray(JUDGE_BOOTSTRAP_DRAWS) }
    for (b in 0 until JUDGE_BOOTSTRAP_DRAWS) {
        val resample = ArrayList<PricedOffer>(priced.size)
        // Whole days are drawn with replacement, so offers from the same day stay together and the
        // resample can differ in size from priced.
        repeat(days.size) { resample += days[rng.nextInt(days.size)] }
        val resampledBase = replayRateAt(spareRatePerHrCents, resample, 0.0)
        for (i in floors.indices) {
            val rate = replayRateAt(spareRatePerHrCents, resample, floors[i])
            // Each draw's gain is taken against the same draw's take-everything rate, so the
            // baseline shares the resample's day mix.
            gainSamples[i][b] = (rate - resampledBase) * availablePerMonth
        }
    }
    // The lower tail is split across the thresholds compared against the baseline.
    val comparisons = (floors.size - 1).coerceAtLeast(1)
    return floors.indices.map { i ->
        val floor = floors[i]
        val rate = replayRateAt(spareRatePerHrCents, priced, floor)
        // Sorting in place is needed before replayPct, which reads by rank.
        gainSamples[i].sort()
        PolicyResult(
            label = labels.getOrElse(i) { "Threshold ${i + 1}" },
            thresholdCents = floor,
            kept = priced.count { it.perHourCents >= floor },
            ratePerHourCents = rate,
            deltaPerMonthCents = (rate - baseHere) * availablePerMonth,
            deltaLowCents = replayPct(gainSamples[i], JUDGE_TAIL / comparisons),
            deltaHighCents = replayPct(gainSamples[i], 0.975),
        )
    }
}

// Cents per hour when only offers at or above [floor] are taken: mean pay over the
// expected wait for an acceptable offer plus the mean trip hours.
private fun replayRateAt(spareRatePerHrCents: Double, offers: List<PricedOffer>, floor: Double): Double {
    val shown = offers.filter { it.perHourCents >= floor }
    // No acceptable offers give a rate of zero instead of dividing by zero.
    if (shown.isEmpty()) return 0.0
    val takeP = shown.size.toDouble() / offers.size
    val meanPay = shown.sumOf { it.payCents } / shown.size
    val meanHours = shown.sumOf { it.hours } / shown.size
    // The first term is the expected hours spent waiting for an acceptable offer: offers arrive at
    // spareRatePerHrCents per hour and a fraction takeP of them pass the floor. With 2 offers per
    // hour and takeP 0.5 the wait is 1 hour per taken offer.
    val cycleHours = 1.0 / (spareRatePerHrCents * takeP) + meanHours
    return if (cycleHours > 0.0) meanPay / cycleHours else 0.0
}

// Rank-based percentile of an ascending array.
private fun replayPct(sortedDraws: DoubleArray, q: Double): Double =
    sortedDraws[(sortedDraws.size * q).toInt().coerceIn(0, sortedDraws.size - 1)]

/** Local calendar day as year * 1000 + day of year. */
fun localDayOf(epochMs: Long): Long {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = epochMs
    // Day of year is at most 366, so year * 1000 keeps each day unique and ordered.
    return calendar.get(Calendar.YEAR) * 1000L + calendar.get(Calendar.DAY_OF_YEAR)
}

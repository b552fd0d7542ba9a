package com.quanetec.app.ui.insights

import com.quanetec.app.data.DashSession
import com.quanetec.app.data.WaitSample
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

const val WAIT_SHAPE_MIN_EVENTS = 180

const val DIRECTION_ENTRY_CUTOFF = 10.828

const val LOOK_GROWTH = 1.25

const val AGED_ANCHOR_QUANTILE = 0.75

const val AGED_ANCHOR_MIN_REACHING = 62

const val MINUTES_STRESS_TOLERANCE = 0.25

const val MIN_DETECTABLE_DEPARTURE = 0.24

const val BOOTSTRAP_GRID_STEP = 0.01

const val RESTART_JOIN_FIXED_AT_MS = 1787884433000L

private const val RESTART_WINDOW_MS = 5 * 60 * 1000L

private const val DASH_EDGE_TOLERANCE_MS = 2 * 60 * 1000L

private const val CHI2_95 = 3.841

private const val K_GRID_LOW = 0.2

private const val K_GRID_HIGH = 4.0

private const val K_GRID_STEP = 0.0005

/** Asymptotic standard error of the Weibull shape estimate. */
fun shapeStandardError(k: Double, events: Int): Double =
    if (events <= 0) Double.MAX_VALUE else k * 0.7797 / sqrt(events.toDouble())

/**
 * Profile log-likelihood of a Weibull at fixed shape: the scale is profiled out in
 * closed form, so the routine is a clean 1-D search rather than a joint fit.
 */
fun profileLogLikelihood(k: Double, spells: List<Spell>): Double {
    // Only completed spells count as events; censored spells still add to the sum of powers below,
    // which is how give-ups enter the likelihood.
    val events = spells.count { !it.censored }
    if (events == 0 || k <= 0.0) return Double.NEGATIVE_INFINITY
    val sumLog = spells.filter { !it.censored }.sumOf { ln(it.seconds) }
    val sumPowK = spells.sumOf { it.seconds.pow(k) }
    if (sumPowK <= 0.0) return Double.NEGATIVE_INFINITY
    val ll = events * ln(k) +
        (k - 1.0) * sumLog -
        events * ln(sumPowK / events) -
        events
    return ll
}

fun fitShape(
    spells: List<Spell>,
    entryCutoff: Double = DIRECTION_ENTRY_CUTOFF,
    gridStep: Double = K_GRID_STEP,
): ShapeFit? {
    // Zero-length spells are dropped because ln(0) would make the log sum infinite.
    val clean = spells.filter { it.seconds > 0 }
    if (clean.count { !it.censored } < 2) return null
    var kHat = 0.0
    var best = Double.NEGATIVE_INFINITY
    var k = K_GRID_LOW
    while (k <= K_GRID_HIGH) {
        val ll = profileLogLikelihood(k, clean)
        if (ll > best) { best = ll; kHat = k }
        k += gridStep
    }
    if (kHat <= 0.0) return null
    val llMemoryless = profileLogLikelihood(1.0, clean)
    // Likelihood-ratio test of k = 1: the statistic D = 2(best − ll at k=1) is chi-square with one
    // degree of freedom, so its p-value is erfc(sqrt(D/2)); e.g. D = 3.841 gives p ≈ 0.05. max(0,
    // …) keeps a grid miss of k = 1 from taking the root of a negative.
    val p = erfc(sqrt(max(0.0, 2.0 * (best - llMemoryless)) / 2.0))
    fun edge(sign: Int, cutoff: Double): Double {
        var e = kHat
        // Walks outward from kHat one grid step at a time until the drop in log-likelihood reaches
        // the cutoff; the walk also stops at the grid ends, so an edge there means the interval is
        // clipped, not closed.
        while (e > K_GRID_LOW && e < K_GRID_HIGH && 2.0 * (best - profileLogLikelihood(e, clean)) < cutoff) {
            e += sign * gridStep
        }
        return e
    }
    return ShapeFit(
        kHat = kHat,
        kLow95 = edge(-1, CHI2_95),
        kHigh95 = edge(+1, CHI2_95),
        kLowEntry = edge(-1, entryCutoff),
        kHighEntry = edge(+1, entryCutoff),
        p = p,
        events = clean.count { !it.censored },
        censored = clean.count { it.censored },
    )
}

/** Look boundaries in events: 180, 225, 282, ... */
fun lookBoundaries(floor: Int = WAIT_SHAPE_MIN_EVENTS, upTo: Int): List<Int> {
    val out = mutableListOf<Int>()
    var n = floor.toDouble()
    while (n <= upTo) {
        out += ceil(n).toInt()
        n *= LOOK_GROWTH
    }
    return out
}

/**
 * Checks a leaned fit against its entry interval, the sign of a fit on completed
 * spells only, and a session-clustered bootstrap interval.
 */
fun directionSurvivesAllGates(
    spells: List<Spell>,
    fit: ShapeFit,
    side: WaitLean,
    bootReps: Int = 500,
): Boolean {
    if (!fit.clearsEntry(side)) return false
    val clean = spells.filter { !it.censored }
    val full = fitShape(clean) ?: return false
    // The leaned fit and the fit on completed spells alone must fall on the same side of 1;
    // censoring must not be what decides the direction.
    if ((fit.kHat > 1.0) != (full.kHat > 1.0)) return false
    val (lo, hi) = clusterBootstrapInterval(spells, reps = bootReps) ?: return false
    return when (side) {
        WaitLean.SOONER -> lo > 1.0
        WaitLean.LATER -> hi < 1.0
    }
}

/**
 * 95 % interval of the shape by a bootstrap clustered on the driving session.
 *
 * Spells without a session each form a cluster of their own.
 */
fun clusterBootstrapInterval(
    spells: List<Spell>,
    reps: Int = 500,
    seed: Int = 20260828,
): Pair<Double, Double>? {
    // Fewer than two completed spells cannot be fitted, and fitShape would return null on every
    // draw.
    if (spells.count { !it.censored } < 2) return null
    val clusters = spells.withIndex()
        .groupBy { (i, s) -> if (s.dashId != 0L) s.dashId else -(i + 1L) }
        .map { it.value.map { iv -> iv.value } }
    if (clusters.size < 2) return null
    val rng = kotlin.random.Random(seed)
    val ks = ArrayList<Double>(reps)
    repeat(reps) {
        val draw = spells.size
        val resample = ArrayList<Spell>(draw)
        // Draws as many clusters as exist, with replacement, so the resample size varies with
        // cluster sizes; the draw count above is only a capacity hint.
        repeat(clusters.size) { resample += clusters[rng.nextInt(clusters.size)] }
        // The coarser grid step keeps 500 refits affordable; interval ends are then only resolved
        // to 0.01.
        fitShape(resample, gridStep = BOOTSTRAP_GRID_STEP)?.let { ks += it.kHat }
    }
    // If more than half the draws were unfittable the interval is treated as unknown rather than
    // built from a biased remainder.
    if (ks.size < reps / 2) return null
    ks.sort()
    // Percentile interval: with 500 kept draws this picks indices 12 and 487; min() guards the
    // upper index when the product lands exactly on size.
    return ks[(ks.size * 0.025).toInt()] to ks[min(ks.size - 1, (ks.size * 0.975).toInt())]
}

fun memorylessDelta(lambdaSeconds: Double, agedAtMin: Double): Double {
    if (lambdaSeconds <= 0 || agedAtMin <= 0) return 0.0
    var delta = 0.0
    // Searches for the smallest departure from k = 1 at which the fresh and aged remaining waits
    // differ by at least one minute, in 0.005 steps, capped at 0.60.
    while (delta < 0.60) {
        val probe = delta + 1.0
        val fresh = expectedRemainingMinutes(probe, lambdaSeconds, 0.0)
        val aged = expectedRemainingMinutes(probe, lambdaSeconds, agedAtMin)
        if (abs(fresh - aged) >= 1.0) return delta
        delta += 0.005
    }
    return 0.60
}

/** Expected remaining wait for a Weibull, by numeric survival integration. */
fun expectedRemainingMinutes(kHat: Double, lambdaSeconds: Double, elapsedMin: Double): Double {
    if (kHat <= 0 || lambdaSeconds <= 0) return 0.0
    fun survival(tSeconds: Double): Double = exp(-((tSeconds / lambdaSeconds).pow(kHat)))
    val t0 = elapsedMin * 60.0
    val s0 = survival(t0)
    // A start so deep in the tail that survival has underflowed would divide by nearly zero;
    // report no remaining wait instead.
    if (s0 <= 1e-12) return 0.0
    var area = 0.0
    var t = t0
    val step = 5.0
    // Integrates out to where the survival has fallen to 1e-12 of its value at the elapsed point;
    // beyond that the tail is negligible for the shapes on the grid. The trapezoid step starts at
    // 5 seconds and widens to one percent of t, which keeps long tails affordable.
    val limit = lambdaSeconds * ((t0 / lambdaSeconds).pow(kHat) + ln(1e12)).pow(1.0 / kHat)
    while (t < limit) {
        val h = max(step, t * 0.01)
        area += (survival(t) + survival(t + h)) / 2.0 * h
        t += h
    }
    // Conditional mean remaining wait: the area under survival past t0 divided by S(t0), converted
    // from seconds to minutes.
    return area / s0 / 60.0
}

/** Maximum-likelihood Weibull scale at the given shape. */
fun lambdaFor(kHat: Double, spells: List<Spell>): Double {
    val events = spells.count { !it.censored }
    if (events == 0) return 0.0
    val sumPowK = spells.sumOf { it.seconds.pow(kHat) }
    return (sumPowK / events).pow(1.0 / kHat)
}

/** Upper-quartile completed wait in whole minutes, at least 1. */
fun agedAnchorMinutes(spells: List<Spell>): Int? {
    val sorted = spells.filter { !it.censored }.map { it.seconds }.sorted()
    if (sorted.isEmpty()) return null
    // Index into the sorted completed waits; with 9 waits it picks index 6, the upper quartile by
    // the lower-index rule.
    return (sorted[((sorted.size - 1) * AGED_ANCHOR_QUANTILE).toInt()] / 60.0)
        .roundToInt().coerceAtLeast(1)
}

/** Events that had waited at least [anchorMin] minutes. */
fun reachingAnchor(spells: List<Spell>, anchorMin: Int): Int =
    spells.count { it.seconds >= anchorMin * 60.0 }

/**
 * Refits with every censored spell doubled in length and checks that both
 * remainders stay within the tolerance. [agedAtMin] is the aged anchor in minutes.
 */
fun minutesSurviveStress(
    spells: List<Spell>,
    fresh: Double,
    aged: Double,
    agedAtMin: Int,
): Boolean {
    if (fresh <= 0) return false
    // Doubling censored lengths tests how far the minutes depend on when give-ups happened; fewer
    // than 25 % relative change on both counts passes.
    val stressed = spells.map { if (it.censored) it.copy(seconds = it.seconds * 2.0) else it }
    val fit = fitShape(stressed) ?: return false
    val lambda = lambdaFor(fit.kHat, stressed)
    val f = expectedRemainingMinutes(fit.kHat, lambda, 0.0)
    val a = expectedRemainingMinutes(fit.kHat, lambda, agedAtMin.toDouble())
    val rf = abs(f - fresh) / fresh
    // With no aged figure the relative change is forced to 1, which always fails the test.
    val ra = if (aged > 0) abs(a - aged) / aged else 1.0
    return rf < 0.25 && ra < 0.25
}

/**
 * Replays the spells in order and re-evaluates the state at each look boundary.
 *
 * A delivered direction (WAIT_IT_OUT or CUT_SHORT) is kept while its 95 % interval
 * still defends it and otherwise falls back to NO_LEAN_YET. The recorded change is
 * the one made at the latest look, if any.
 */
fun foldLooks(
    chronological: List<Spell>,
    floor: Int = WAIT_SHAPE_MIN_EVENTS,
    allowDirection: Boolean = true,
    bootReps: Int = 500,
    entryCutoff: Double = DIRECTION_ENTRY_CUTOFF,
): LookOutcome {
    var state = WaitShapeState.THIN
    var lookIndex = 0
    var changedIndex: Int? = null
    var changedFrom: WaitShapeState? = null
    var nextLook = floor.toDouble()
    var events = 0
    chronological.forEachIndexed { i, spell ->
        if (!spell.censored) events++
        if (events >= floor && state == WaitShapeState.THIN) state = WaitShapeState.NO_LEAN_YET
        if (events >= nextLook) {
            lookIndex++
            val fit = fitShape(chronological.take(i + 1), entryCutoff)
            val next = when {
                fit == null -> WaitShapeState.NO_LEAN_YET
                state == WaitShapeState.WAIT_IT_OUT ->
                    // Kept only while the 95 % interval stays above 1.
                    if (!fit.defends95(WaitLean.SOONER)) WaitShapeState.NO_LEAN_YET else state
                state == WaitShapeState.CUT_SHORT ->
                    // Kept only while the 95 % interval stays below 1.
                    if (!fit.defends95(WaitLean.LATER)) WaitShapeState.NO_LEAN_YET else state
                // The full direction check runs only when no direction has been delivered yet.
                allowDirection && directionSurvivesAllGates(
                    chronological.take(i + 1), fit, fit.lean, bootReps,
                ) ->
                    if (fit.lean == WaitLean.SOONER) WaitShapeState.WAIT_IT_OUT
                    else WaitShapeState.CUT_SHORT

                else -> {
                    val lambda = lambdaFor(fit.kHat, chronological.take(i + 1))
                    val anchor = agedAnchorMinutes(chronological.take(i + 1)) ?: 0
                    val delta = memorylessDelta(lambda, anchor.toDouble())
                    // MEMORYLESS needs the whole 95 % interval inside the band where shape would
                    // shift the remaining wait by less than a minute; delta of 0 means no such
                    // band.
                    if (delta > 0 && fit.kLow95 > 1.0 - delta && fit.kHigh95 < 1.0 + delta) {
                        WaitShapeState.MEMORYLESS
                    } else {
                        WaitShapeState.NO_LEAN_YET
                    }
                }
            }
            // The first look is never recorded as a change; a look with no change clears the
            // earlier record, so only a change at the latest look survives.
            if (lookIndex > 1 && next != state) {
                changedIndex = i
                changedFrom = state
            } else {
                changedIndex = null
                changedFrom = null
            }
            state = next
            // Looks grow geometrically by 1.25; the loop skips any boundaries already passed when
            // one spell crosses several.
            while (events >= nextLook) nextLook *= LOOK_GROWTH
        }
    }
    return LookOutcome(state, lookIndex, changedIndex, changedFrom, events)
}

/**
 * Finds give-ups recorded before [fixedAtMs] that sit at a dash's end and are
 * followed by a dash restart, together with the sample right after them, and
 * reports whether dropping those rows flips the side of 1 the shape falls on.
 */
fun auditLegacyGiveUps(
    samples: List<WaitSample>,
    dashes: List<DashSession>,
    fixedAtMs: Long = RESTART_JOIN_FIXED_AT_MS,
): LegacyAudit {
    val sorted = samples.sortedBy { it.capturedAt }
    val suspect = mutableSetOf<Long>()
    sorted.forEachIndexed { i, sample ->
        if (sample.endedWhileWaiting && sample.capturedAt < fixedAtMs &&
            dashes.any { abs(it.endedAt - sample.capturedAt) <= DASH_EDGE_TOLERANCE_MS } &&
            dashes.any {
                it.startedAt > sample.capturedAt && it.startedAt - sample.capturedAt <= RESTART_WINDOW_MS
            }
        ) {
            suspect += sample.id
            // The sample right after a suspect give-up, if within the restart window, is taken as
            // the continuation of the same wait.
            sorted.getOrNull(i + 1)
                ?.takeIf { it.capturedAt - sample.capturedAt <= RESTART_WINDOW_MS }
                ?.let { suspect += it.id }
        }
    }
    if (suspect.isEmpty()) return LegacyAudit(0, false)
    val all = spellsOf(sorted, dashes)
    val kept = spellsOf(sorted.filter { it.id !in suspect }, dashes)
    val fitAll = fitShape(all)
    val fitKept = fitShape(kept)
    val flips = fitAll != null && fitKept != null && (fitAll.kHat > 1.0) != (fitKept.kHat > 1.0)
    return LegacyAudit(suspect.size, flips)
}

/** One spell per sample with a wait, tagged with the dash session it was captured in. */
fun spellsOf(samples: List<WaitSample>, dashes: List<DashSession>): List<Spell> =
    spellSamples(samples).map { sample ->
        val session = dashes.firstOrNull { sample.capturedAt in it.startedAt..it.endedAt }
        Spell(sample.waitSeconds.toDouble(), sample.endedWhileWaiting, session?.id ?: 0L)
    }

/** Samples that recorded a positive wait. */
fun spellSamples(samples: List<WaitSample>): List<WaitSample> =
    samples.filter { it.waitSeconds > 0 }

fun waitShape(
    samples: List<WaitSample>,
    dashes: List<DashSession> = emptyList(),
): WaitShapeView {
    val sorted = samples.sortedBy { it.capturedAt }
    val spells = spellsOf(sorted, dashes)
    val events = spells.count { !it.censored }
    val censored = spells.count { it.censored }
    val audit = auditLegacyGiveUps(sorted, dashes)
    if (events < WAIT_SHAPE_MIN_EVENTS) {
        return WaitShapeView(
            WaitShapeState.THIN, events, censored,
            legacySuspectRows = audit.suspectRows,
            legacyFlipsSign = audit.flipsSign,
        )
    }
    // If dropping suspect rows flips the shape across 1, no new direction is delivered.
    val outcome = foldLooks(spells, allowDirection = !audit.flipsSign)
    val fit = fitShape(spells) ?: return WaitShapeView(WaitShapeState.THIN, events, censored)
    val lambda = lambdaFor(fit.kHat, spells)
    val fresh = expectedRemainingMinutes(fit.kHat, lambda, 0.0)
    val anchor = agedAnchorMinutes(spells) ?: 0
    val aged = if (anchor > 0) expectedRemainingMinutes(fit.kHat, lambda, anchor.toDouble()) else 0.0
    val stable = anchor > 0 &&
        reachingAnchor(spells, anchor) >= AGED_ANCHOR_MIN_REACHING &&
        minutesSurviveStress(spells, fresh, aged, anchor)
    // The look index counts spells, which line up with the samples that carry a wait.
    val changedAt = outcome.changedAtIndex?.let { spellSamples(sorted).getOrNull(it)?.capturedAt }
    return WaitShapeView(
        outcome.state, events, censored,
        freshMinutes = fresh,
        agedMinutes = aged,
        agedAtMinutes = anchor,
        minutesAreShowable = stable,
        changedAtMs = changedAt,
        changedFrom = outcome.changedFrom,
        kHat = fit.kHat,
        kLowEntry = fit.kLowEntry,
        kHighEntry = fit.kHighEntry,
        lookIndex = outcome.lookIndex,
        windowedKHat = windowedK(sorted, dashes),
        legacySuspectRows = audit.suspectRows,
        legacyFlipsSign = audit.flipsSign,
    )
}

/** Shape fitted on the 90 days up to the latest sample, or 0 when there is none. */
private fun windowedK(samples: List<WaitSample>, dashes: List<DashSession>): Double {
    val latest = samples.maxOfOrNull { it.capturedAt } ?: return 0.0
    val from = latest - 90L * 24 * 60 * 60 * 1000
    val fit = fitShape(spellsOf(samples.filter { it.capturedAt >= from }, dashes))
    return fit?.kHat ?: 0.0
}

private fun erfc(x: Double): Double {
    // Complementary error function by a polynomial approximation.
    val ax = abs(x)
    val t = 1.0 / (1.0 + 0.5 * ax)
    val r = t * exp(
        -ax * ax - 1.26551223 +
            t * (1.00002368 + t * (0.37409196 + t * (0.09678418 +
            t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 +
            t * (1.48851587 + t * (-0.82215223 + t * 0.17087277)))))))),
    )
    // erfc is odd about 1: erfc(−x) = 2 − erfc(x).
    return if (x >= 0) r else 2.0 - r
}

package com.quanetec.app.ui.insights

import com.quanetec.app.data.EngagedSegment
import com.quanetec.app.data.OfferCapture

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * The trained duration model: miles always, the merchant allowance too when a
 * fit exists. Prediction uses the allowance fit when the offer carries an
 * allowance the fit covers, and falls back to miles alone otherwise.
 */
data class DurationModel(
    val miles: MinutesModel,
    val allowance: AllowanceFit? = null,
) {
    fun estimate(milesValue: Double, allowanceMin: Double?): DurationEstimate =
        if (allowance != null && allowanceMin != null && allowance.covers(allowanceMin)) {
            // The allowance fit decides the basis it reports.
            DurationEstimate(allowance.predict(milesValue, allowanceMin), allowance.basis)
        } else {
            // An allowance the fit does not cover falls back to miles alone, like a missing one.
            DurationEstimate(miles.minutesFor(milesValue), DurationBasis.MILES)
        }

    fun estimate(offer: OfferCapture, milesValue: Double): DurationEstimate =
        estimate(milesValue, allowanceMinutesOf(offer))
}

const val DURATION_MIN_ALLOWANCE_ROWS = 31

/** Minutes between capture and the offer's deliver-by time; null when unknown or not positive. */
fun allowanceMinutesOf(offer: OfferCapture): Double? {
    val eta = offer.deliverByAt ?: return null
    // Example: deliver-by 1,800,000 ms after capture gives 30.0 minutes; an ETA at or before
    // capture yields null.
    return ((eta - offer.capturedAt) / 60_000.0).takeIf { it > 0.0 }
}

/**
 * A row needs an allowance, exactly one segment group near the capture, and exactly one capture
 * near that group; anything ambiguous is excluded, never guessed — and rows without miles are
 * excluded because they couldn't be regressors anyway.
 */
fun allowanceRows(
    offers: List<OfferCapture>,
    segments: List<EngagedSegment>,
    toleranceMs: Long = 5_000L,
): List<AllowanceRow> {
    /** Two timestamps are "the same offer" only when within [toleranceMs]. */
    fun near(a: Long, b: Long) = abs(a - b) <= toleranceMs

    val segmentsByOffer = segments
        .filter { it.offerGroupId != null && it.endedAt > it.startedAt }
        .groupBy { it.offerGroupId!! }
    return offers.mapNotNull { offer ->
        val allowanceMin = allowanceMinutesOf(offer) ?: return@mapNotNull null
        val matches = segmentsByOffer.keys.filter { near(it, offer.capturedAt) }
        if (matches.size != 1) return@mapNotNull null
        // The keys are offer-group ids compared against capture timestamps, so the group id
        // doubles as a time in milliseconds here.
        val key = matches.single()
        // Drops the row when another capture also falls within tolerance of the group, since the
        // segments could belong to either offer.
        if (offers.count { near(key, it.capturedAt) } != 1) return@mapNotNull null
        val engs = segmentsByOffer.getValue(key)
        val miles = engs.sumOf { it.miles }
        if (miles <= 0.0) return@mapNotNull null
        AllowanceRow(
            miles = miles,
            allowanceMin = allowanceMin,
            minutes = (engs.maxOf { it.endedAt } - engs.minOf { it.startedAt }) / 60_000.0,
        )
    }
}

/**
 * Advisory minutes fit for [segments] (engaged-time rows), plus the allowance basis when it earns
 * its keep. Returns null when there is no honest minutes fit to anchor on.
 */
fun fitDuration(
    segments: List<EngagedSegment>,
    offers: List<OfferCapture>,
): DurationModel? {
    val stops = fitMinutes(segments) ?: return null
    return DurationModel(
        stops,
        chooseAllowance(allowanceRows(offers, segments)),
    )
}

/**
 * Adopts an allowance basis only when its leave-one-out error beats the miles-only basis.
 */
fun chooseAllowance(rows: List<AllowanceRow>): AllowanceFit? {
    if (rows.size < DURATION_MIN_ALLOWANCE_ROWS) return null
    // Miles-only is the baseline; if even it cannot be fitted, no allowance basis is offered.
    val miles = looRmse(rows) { doubleArrayOf(it.miles) } ?: return null
    val allowanceOnly = looRmse(rows) { doubleArrayOf(it.allowanceMin) }
    val both = looRmse(rows) { doubleArrayOf(it.allowanceMin, it.miles) }
    val aMin = rows.minOf { it.allowanceMin }
    val aMax = rows.maxOf { it.allowanceMin }
    // prefer MilesAndAllowance only when it beats both simpler options
    val adoptBoth = both != null && both < miles && (allowanceOnly == null || both < allowanceOnly)
    val adoptA = !adoptBoth && allowanceOnly != null && allowanceOnly < miles
    return when {
        adoptBoth -> {
            // Refit on every row, since the leave-one-out fits were only for scoring; b holds
            // intercept, allowance slope, then miles slope.
            val b = ols(rows, rows.indices.toList()) { doubleArrayOf(it.allowanceMin, it.miles) }
                ?: return null
            AllowanceFit(
                DurationBasis.MILES_AND_ALLOWANCE, b[0], b[1], b[2],
                aMin, aMax, rows.size, both, miles,
            )
        }
        adoptA -> {
            val b = ols(rows, rows.indices.toList()) { doubleArrayOf(it.allowanceMin) }
                ?: return null
            AllowanceFit(
                DurationBasis.ALLOWANCE, b[0], b[1], 0.0,
                aMin, aMax, rows.size, allowanceOnly!!, miles,
            )
        }
        else -> null
    }
}

/** Leave-one-out RMSE of the basis defined by [x] (intercept always included). */
fun looRmse(rows: List<AllowanceRow>, x: (AllowanceRow) -> DoubleArray): Double? {
    var ss = 0.0
    for (i in rows.indices) {
        val train = rows.indices.filter { it != i }
        // One singular fold voids the whole score rather than averaging over the folds that
        // worked.
        val b = ols(rows, train, x) ?: return null
        // Predicts the held-out row from a fit that never saw it; b[0] is the intercept.
        val pred = b[0] + x(rows[i]).mapIndexed { j, v -> b[j + 1] * v }.sum()
        val resid = rows[i].minutes - pred
        ss += resid * resid
    }
    return sqrt(ss / rows.size)
}

/** Tiny normal-equations OLS (intercept + regressors) over the selected rows; null if singular. */
fun ols(
    rows: List<AllowanceRow>,
    use: List<Int>,
    x: (AllowanceRow) -> DoubleArray,
): DoubleArray? {
    if (use.isEmpty()) return null
    // Width comes from the first used row; every row's basis is assumed to produce the same number
    // of regressors.
    val p = x(rows[use[0]]).size + 1
    val xtx = Array(p) { DoubleArray(p) }
    val xty = DoubleArray(p)
    for (idx in use) {
        val row = rows[idx]
        val v = doubleArrayOf(1.0, *x(row))
        for (a in 0 until p) {
            xty[a] += v[a] * row.minutes
            for (b in 0 until p) xtx[a][b] += v[a] * v[b]
        }
    }
    // Gaussian elimination with partial pivoting (maths kept tiny & well scoped)
    for (i in 0 until p) {
        var pivot = i
        for (k in i + 1 until p) if (abs(xtx[k][i]) > abs(xtx[pivot][i])) pivot = k
        // Near-zero pivot means the regressors are collinear or constant over these rows, so no
        // unique fit exists.
        if (abs(xtx[pivot][i]) < 1e-9) return null
        xtx[i] = xtx[pivot].also { xtx[pivot] = xtx[i] }
        xty[i] = xty[pivot].also { xty[pivot] = xty[i] }
        // Gauss-Jordan: eliminating above and below the pivot leaves a diagonal system, so each
        // coefficient is xty over its diagonal.
        for (r in 0 until p) if (r != i) {
            val f = xtx[r][i] / xtx[i][i]
            for (c in i until p) xtx[r][c] -= f * xtx[i][c]
            xty[r] -= f * xty[i]
        }
    }
    return DoubleArray(p) { xty[it] / xtx[it][it] }
}

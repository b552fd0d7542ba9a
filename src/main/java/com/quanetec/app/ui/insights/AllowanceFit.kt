package com.quanetec.app.ui.insights

/**
 * Fitted line `minutes = intercept + allowanceCoef*allowance + milesCoef*miles`.
 * [minAllowanceMin]..[maxAllowanceMin] is the allowance range the fit covers, [n] the number of
 * rows behind it, and [looRmseMin] / [milesLooRmseMin] its leave-one-out errors.
 * [basis] names what the `minutes` response is.
 */
data class AllowanceFit(
    val basis: DurationBasis,
    val interceptMin: Double,
    val allowanceCoef: Double,
    val milesCoef: Double,
    val minAllowanceMin: Double,
    val maxAllowanceMin: Double,
    val n: Int,
    val looRmseMin: Double,
    val milesLooRmseMin: Double,
) {
    /**
     * Inclusive at both ends, so a fit built from one allowance value covers only that exact
     * value. Extrapolating outside the range can go negative, which predict floors at 1.
     */
    fun covers(allowanceMin: Double): Boolean =
        allowanceMin in minAllowanceMin..maxAllowanceMin

    /** Predicted minutes for [miles] and [allowanceMin], never below 1. */
    fun predict(miles: Double, allowanceMin: Double): Double =
        (interceptMin + allowanceCoef * allowanceMin + milesCoef * miles).coerceAtLeast(1.0)
}

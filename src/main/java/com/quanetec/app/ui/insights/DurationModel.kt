package com.quanetec.app.ui.insights

import com.quanetec.app.data.OfferCapture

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

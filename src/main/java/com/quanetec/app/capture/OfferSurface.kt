package com.quanetec.app.capture

/**
 * The offer surface classifier. A pure, Android-free policy function.
 *
 * For every anchored offer it decides which of the two surfaces (the warning surface and the
 * context surface) are worth evaluating this tick.
 */
object OfferSurface {

    /** Which surfaces to evaluate for the current offer. */
    data class Plan(val evaluateWarning: Boolean, val evaluateContext: Boolean)

    /**
     * Which surfaces to evaluate for this offer. Deterministic, from the raw inputs:
     * - alert off ⇒ nothing is evaluated
     * - the warning surface is evaluated only for an offer with a street while a warning is pending
     * - the context surface is evaluated while context is pending and this offer has not been warned
     */
    fun plan(
        alertEnabled: Boolean,
        hasStreet: Boolean,
        warningPending: Boolean,
        contextPending: Boolean,
        warnedThisOffer: Boolean,
    ): Plan {
        val plan = when {
            // Alert off wins over every other flag, so neither surface is evaluated even while a
            // warning or context is pending.
            !alertEnabled -> Plan(
                evaluateWarning = false,
                evaluateContext = false,
            )
            else -> Plan(
                evaluateWarning = hasStreet && warningPending,
                evaluateContext = contextPending && !warnedThisOffer,
            )
        }
        /**
         * Example: alert on, no street, warning and context pending, not yet warned gives
         * Plan(false, true).
         */
        return plan
    }
}

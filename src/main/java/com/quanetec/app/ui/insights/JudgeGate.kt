/*
 * Declares five named constants with no fields or behaviour of their own.
 */
package com.quanetec.app.ui.insights

enum class JudgeGate {
    TRACKED_DELIVERIES,
    MATCHED_OFFERS,
    TRACKED_WAITING,
    PRICED_OFFERS,
    OFFER_ARRIVALS
}

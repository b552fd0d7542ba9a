package com.quanetec.app.data

/**
 * One candidate amount rendered for an offer group, in on-screen order ([renderOrder]).
 * [assignedPendingId] links the candidate to a matched pending trip; null means no match.
 */
data class OfferTipCandidate(
    val id: Long = 0,
    val offerGroupId: Long,
    val renderOrder: Int,
    val amountCents: Int,
    val assignedPendingId: Long? = null,
)

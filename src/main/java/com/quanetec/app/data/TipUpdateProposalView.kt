package com.quanetec.app.data

/**
 * A proposal plus the facts the drawer card needs, joined off the entry
 * it targets.
 */
data class TipUpdateProposalView(
    val id: Long,
    val tipEntryId: Long,
    val proposedCents: Int,
    val recordedCents: Int,
    val source: String,
    val seenAt: Long,
    /** The entry's delivery time. */
    val deliveredAt: Long,
    val storeName: String? = null,
    val displayAddress: String? = null,
    val customerName: String? = null,
) {
    /**
     * Same formula as TipUpdateProposal.deltaCents. Keep the two in step so the card matches the
     * stored proposal.
     */
    val deltaCents: Int
        get() = proposedCents - recordedCents
}

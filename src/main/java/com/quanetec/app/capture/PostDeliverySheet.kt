package com.quanetec.app.capture

/**
 * The post-delivery-sheet predicate: whether a completion sheet shown after a dropoff
 * should be carried.
 */
object PostDeliverySheet {

    /** The window after the spell start within which a completion sheet is carried. */
    const val POST_COMPLETION_SHEET_MS = 60_000L

    /**
     * Carry the event iff it is a completion sheet for a spell that opened at the dropoff,
     * and it was either already carried or falls inside the window. Pure — the caller
     * applies the answer.
     */
    fun carries(
        isCompletionSheet: Boolean,
        spellStart: Long,
        openedAtDropoff: Boolean,
        alreadyCarried: Boolean,
        now: Long,
    ): Boolean = isCompletionSheet
        && spellStart != 0L
        && openedAtDropoff
        && (alreadyCarried || now - spellStart in 0L..POST_COMPLETION_SHEET_MS)
}

package com.quanetec.app.data

/**
 * Returns the pending capture to unassign from a tag, or null when there is none.
 *
 * Only offered when the tag is fed by exactly one capture and that capture has no unmatched reason; otherwise null is returned rather than throwing.
 */
fun unassignLegToTag(
    legs: List<PendingCapture>
): PendingCapture? {
    // singleOrNull gives null for both an empty list and two or more captures, so neither case
    // throws.
    val leg = legs.singleOrNull()
    return leg?.takeIf { it.unmatchedReason == null }
}

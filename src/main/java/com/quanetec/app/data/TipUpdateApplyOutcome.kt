package com.quanetec.app.data

/**
 * UI-facing result of applying a tip update proposal.
 */
enum class TipUpdateApplyOutcome {
    /** Row was updated and proposal marked confirmed. */
    APPLIED,
    /** Proposal row exists but entry amount no longer matches recordedCents. */
    STALE,
    /** No such proposal row. */
    GONE,
}

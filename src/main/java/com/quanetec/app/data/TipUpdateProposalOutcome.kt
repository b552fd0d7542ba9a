package com.quanetec.app.data

/**
 * Result of attempting to persist a larger-tip proposal from an observation.
 *
 * Only [OFFERED] writes a new proposal; every other variant is a no-op.
 */
enum class TipUpdateProposalOutcome {
    /** New proposal row written (status [TipUpdateProposal.STATUS_OFFERED]). */
    OFFERED,
    /** An offer for the same tip already exists. */
    ALREADY_OFFERED,
    /** The tip already has a confirmed or declined proposal. */
    ALREADY_DECIDED,
    /** Observed amount is not above the recorded one; nothing to offer. */
    AGREES,
    /** The target tip entry does not exist. */
    NO_SUCH_ROW,
    /** The recorded tip amount is unknown, so no delta can be claimed. */
    RECORDED_TIP_UNKNOWN,
}

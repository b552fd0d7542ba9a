package com.quanetec.app.ui.common

import com.quanetec.app.data.TipperRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * The review badge: how many things want the user's eye right now —
 * pending captures, live tip-update proposals, and unconfirmed
 * reimbursements. Pure Flow live query.
 */
fun reviewBadgeFlow(repo: TipperRepository): Flow<Int> = combine(
    repo.pendingCount(),
    repo.liveTipUpdateProposalCount(),
    repo.unconfirmedReimbursements(),
) { pending, tipUpdates, reimbursed ->
    reviewBadgeCount(pending, tipUpdates, reimbursed.size)
}

/** Pure combine for testability — the badge counts all three lanes. */
fun reviewBadgeCount(pendingCaptures: Int, tipUpdateProposals: Int, unconfirmedReimbursements: Int): Int =
    pendingCaptures + tipUpdateProposals + unconfirmedReimbursements

/*
 * Exposes the repository's pending captures, tip-update proposals and reimbursements as StateFlows
 * for the review screen, and passes the user's actions to the repository in coroutines on
 * viewModelScope. Each stream starts from an empty value and stays shared for 5 seconds after its
 * last subscriber leaves. Offer-tip options are rebuilt whenever the pending list changes. The
 * only local state is the notice, which is set when a tip update is not applied and kept until
 * clearNotice runs.
 */
package com.quanetec.app.ui.capture

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanetec.app.data.PendingCapture
import com.quanetec.app.data.Reimbursement
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.data.TipUpdateApplyOutcome
import com.quanetec.app.data.TipUpdateProposalView
import com.quanetec.app.data.TipperRepository
import com.quanetec.app.ui.insights.insightsAnchors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The review inbox: pending captures (with the offer-tip options of same-store stacks),
 * tip-update proposals and reimbursements.
 */
class CaptureReviewViewModel : ViewModel() {
    private val repo: TipperRepository = ServiceLocator.repository

    val captures: StateFlow<List<PendingCapture>> = repo.pendingCaptures()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Offer-tip options by offer group, for the same-store stacks among the pending captures. */
    val offerTipOptions: StateFlow<Map<Long, OfferTipOptions>> = repo.pendingCaptures()
        .map { sameStoreStackGroups(it) }
        .flatMapLatest { groups ->
            if (groups.isEmpty()) {
                // This explicit empty map clears the state once no stacks remain. Combining an
                // empty list of flows would emit nothing and leave the previous map in place.
                flowOf(emptyMap())
            } else {
                // combine emits only after every group's candidate flow has emitted once, and then
                // re-emits the whole map on any change. For groups 7 and 9 it emits {7 to options,
                // 9 to options}. The reading is fetched again on each candidate emission.
                combine(groups.map { g ->
                    repo.offerTipCandidates(g).map { g to OfferTipOptions(repo.offerTipReading(g), it) }
                }) { it.toMap() }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    val proposals: StateFlow<List<TipUpdateProposalView>> = repo.liveTipUpdateProposals()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val reimbursements: StateFlow<List<ReimbursementRow>> = repo.reimbursements()
        .map { rows ->
            val anchors = insightsAnchors(System.currentTimeMillis())
            // The week anchors are taken from the clock only when the repository emits, so
            // crossing a week boundary shows up only after the next emission.
            reimbursementRows(rows, anchors.weekStart, anchors.thisWeekDates)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Set when a tip update could not be applied; cleared by [clearNotice]. */
    private val _notice = MutableStateFlow<String?>(null)
    /**
     * This is exposed read-only, so only this class sets or clears the notice.
     */
    val notice: StateFlow<String?> = _notice

    fun save(id: Long, tipCents: Int?, baseCents: Int?, peakCents: Int?) {
        // Both writes run in order in one coroutine, so the capture is confirmed only after
        // setCaptureTip returns. If setCaptureTip throws, no confirmation happens.
        viewModelScope.launch {
            repo.setCaptureTip(id, tipCents, baseCents, peakCents)
            repo.confirmCapture(id)
        }
    }

    fun saveReturn(id: Long, tipCents: Int?, baseCents: Int?, peakCents: Int?) {
        viewModelScope.launch { repo.saveReturnCapture(id, tipCents, baseCents, peakCents) }
    }

    fun dismiss(id: Long) {
        viewModelScope.launch { repo.dismissCapture(id) }
    }

    fun assignCandidate(candidateId: Long, pendingId: Long?) {
        viewModelScope.launch { repo.assignOfferTipCandidate(candidateId, pendingId) }
    }

    fun confirmWithUnknownTip(id: Long) {
        viewModelScope.launch { repo.confirmCaptureWithUnknownTip(id) }
    }

    fun confirmTipUpdate(id: Long) {
        viewModelScope.launch {
            // APPLIED leaves the notice untouched, so an earlier notice stays until clearNotice
            // runs.
            when (repo.confirmTipUpdate(id)) {
                TipUpdateApplyOutcome.APPLIED -> Unit
                TipUpdateApplyOutcome.STALE -> _notice.value = "The tip was changed since; nothing was updated."
                TipUpdateApplyOutcome.GONE -> _notice.value = "That delivery is no longer in History."
            }
        }
    }

    fun declineTipUpdate(id: Long) {
        viewModelScope.launch { repo.declineTipUpdate(id) }
    }

    fun setReimbursementConfirmed(id: Long, confirmed: Boolean) {
        viewModelScope.launch {
            if (confirmed) repo.confirmReimbursement(id) else repo.unconfirmReimbursement(id)
        }
    }

    fun clearNotice() {
        _notice.value = null
    }
}

/**
 * Filter + order a week's reimbursements for the review screen.
 *
 *  - Rows confirmed before [weekStart] are dropped; unconfirmed rows and rows confirmed within the
 *    current week stay.
 *  - The rest are sorted by date, and each is marked whether its date falls within [weekDates]
 *    (inclusive on both ends).
 */
fun reimbursementRows(
    rows: List<Reimbursement>,
    weekStart: Long,
    weekDates: Pair<String, String>,
): List<ReimbursementRow> {
    val (start, end) = weekDates
    // With weekStart 1000, a row confirmed at 999 is dropped, one confirmed at 1000 is kept, and
    // an unconfirmed row is always kept.
    return rows
        .filterNot { it.confirmedAt != null && it.confirmedAt < weekStart }
        .sortedBy { it.date }
        .map {
            val date = it.date
            // Dates are compared as Strings, so this inclusive range matches calendar order only
            // if the strings sort that way.
            ReimbursementRow(it, date >= start && date <= end)
        }
}

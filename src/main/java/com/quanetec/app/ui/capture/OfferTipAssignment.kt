package com.quanetec.app.ui.capture

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanetec.app.data.Money
import com.quanetec.app.data.OfferTipCandidate
import com.quanetec.app.data.OfferTipReading
import com.quanetec.app.data.PendingCapture
import com.quanetec.app.ui.common.displayCustomerName

/**
 * Same-store same-offer tip assignment panel: DoorDash lists both tips of such an offer under
 * the same name, so the user picks which one belongs to this capture.
 */
/** Pure mapping from a candidate (+ which pending this is for) to its chip state. */
fun candidateStateFor(candidate: OfferTipCandidate, pendingId: Long): CandidateState = when (candidate.assignedPendingId) {
    // An unassigned candidate is open to either capture. Any non-null id other than this pending's
    // id counts as taken elsewhere.
    null -> CandidateState.AVAILABLE
    pendingId -> CandidateState.ASSIGNED_HERE
    else -> CandidateState.ASSIGNED_ELSEWHERE
}

/**
 * The reading's base-pay-per-leg, but only when it's unambiguous — if the legs differ there
 * is no single default to prefill.
 */
fun unambiguousBasePerLegCents(reading: OfferTipReading): Int? =
    reading.basePerLeg().distinct().singleOrNull()

/**
 * Offer group ids of the `same_store_stack` captures, without duplicates and in ascending order.
 */
fun sameStoreStackGroups(captures: List<PendingCapture>): List<Long> =
    captures.filter { it.unmatchedReason == "same_store_stack" }.mapNotNull { it.offerGroupId }.distinct().sorted()

/**
 * Decides what (if anything) [OfferTipAssignPanel] should render, given which capture's
 * screen this is being shown from and the group look-up result (if any).
 */
fun offerTipPanelFor(capture: PendingCapture, options: OfferTipOptions?): OfferTipPanel {
    // Only same_store_stack captures get the panel. Any other unmatched reason renders nothing,
    // even if group options were found.
    if (capture.unmatchedReason != "same_store_stack") return OfferTipPanel.None
    options ?: return OfferTipPanel.None
    // Without a reading there are no base-pay or tip totals to show, so a group with no reading
    // renders nothing.
    val reading = options.reading ?: return OfferTipPanel.None
    val baseDefault = unambiguousBasePerLegCents(reading)
    // With no candidates the user can't pick a tip yet. The panel shows the combined total and
    // explains how to load both amounts.
    return if (options.candidates.isEmpty()) {
        OfferTipPanel.TotalsOnly(baseDefault, reading.combinedTipCents)
    } else {
        OfferTipPanel.Assign(options.candidates, baseDefault, reading.combinedTipCents)
    }
}

@Composable
fun OfferTipAssignPanel(
    panel: OfferTipPanel,
    /** Which capture's screen this is being shown from — needed to tell "assigned here"
     *  apart from "assigned elsewhere" (see [candidateStateFor]). */
    capture: PendingCapture,
    onPick: (Long) -> Unit,
    onUndo: (Long) -> Unit,
    onUnknown: (() -> Unit)? = null,
) {
    // Return before Surface so None draws no empty tinted container.
    if (panel is OfferTipPanel.None) return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.tertiaryContainer,
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Two orders from the same store on one offer — DoorDash lists both tips under the same name, so only you know which is which.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onTertiaryContainer,
            )
            when (panel) {
                is OfferTipPanel.Assign -> AssignBody(panel, capture, onPick, onUndo)
                is OfferTipPanel.TotalsOnly -> TotalsOnlyBody(panel)
                // Unreachable after the early return above, but `when` on the sealed type must
                // still cover None.
                OfferTipPanel.None -> Unit
            }
            // Null when the legs' base pay differs, so the note claiming an even split is then
            // left out.
            basePerLegCents(panel)?.let { base ->
                Text(
                    "Tipper splits this offer's DoorDash pay evenly among its orders, so base pay for " +
                        "this one is ${Money.formatCents(base)} — already filled in below.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                )
            }
            // The unknown-tip escape appears only with candidates present. TotalsOnly has nothing
            // to leave unknown yet.
            if (onUnknown != null && panel is OfferTipPanel.Assign) {
                // Saves with the tip left unknown; only offered when there are candidates to pick from.
                TextButton(onClick = onUnknown) { Text("I unchecked “per-delivery” — tips can't be broken out") }
                Text(
                    "Saves the delivery with the tip amount left unknown. Your earnings still " +
                        "count the full tip from this offer — only the split between the two is missing.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                )
            }
        }
    }
}

/**
 * Assign and TotalsOnly keep the base separately, and this gives one place to read it. None has no
 * base.
 */
private fun basePerLegCents(panel: OfferTipPanel): Int? = when (panel) {
    is OfferTipPanel.Assign -> panel.basePerLegCents
    is OfferTipPanel.TotalsOnly -> panel.basePerLegCents
    OfferTipPanel.None -> null
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AssignBody(
    panel: OfferTipPanel.Assign,
    capture: PendingCapture,
    onPick: (Long) -> Unit,
    onUndo: (Long) -> Unit,
) {
    // A null display name falls back to "this delivery's" in the question.
    val name = displayCustomerName(capture.customerName)
    Text(
        "Which tip was ${if (name != null) "$name's" else "this delivery's"}?",
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onTertiaryContainer,
    )
    // FlowRow so the chips wrap instead of overflowing a narrow screen.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        panel.candidates.forEach { candidate ->
            val state = candidateStateFor(candidate, capture.id)
            val selected = state == CandidateState.ASSIGNED_HERE
            // A chip assigned to another pending capture stays visible but disabled, so one tip
            // can't be claimed by both orders. A chip assigned here stays enabled so it can be
            // undone.
            val enabled = state != CandidateState.ASSIGNED_ELSEWHERE
            // Keys include candidate and both callbacks, so a reassignment or a new callback
            // rebuilds the lambda. Otherwise a click would act on the old selected state.
            val onClick = remember(selected, onUndo, candidate, onPick) {
                { if (selected) onUndo(candidate.id) else onPick(candidate.id) }
            }
            FilterChip(
                selected = selected,
                onClick = onClick,
                label = { candidateLabel(candidate) },
                enabled = enabled,
                // A checkmark marks the chip already picked for this delivery.
                leadingIcon = if (selected) ({ Icon(Icons.Filled.Check, contentDescription = "Assigned to this delivery") }) else null,
            )
        }
    }
    // The hint prefers "assigned here" over "assigned elsewhere". With one chip in each state, the
    // user sees the undo hint, not the greyed-out one.
    val anyElsewhere = panel.candidates.any { candidateStateFor(it, capture.id) == CandidateState.ASSIGNED_ELSEWHERE }
    val anyHere = panel.candidates.any { candidateStateFor(it, capture.id) == CandidateState.ASSIGNED_HERE }
    Text(
        when {
            anyHere -> "Tap it again if you picked the wrong one."
            // Reached only when nothing is assigned here but some candidate is taken by another
            // order.
            anyElsewhere -> "The greyed-out amount is already on the other order from this offer."
            else -> "Pick the one that was this customer's — nothing is saved until you tap Save to history."
        },
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onTertiaryContainer,
    )
}

@Composable
private fun TotalsOnlyBody(panel: OfferTipPanel.TotalsOnly) {
    val combined = panel.combinedTipCents
    Text(
        buildString {
            // The combined total may be missing from the reading. The sentence about it is then
            // dropped and only the instructions show.
            if (combined != null) {
                append("Earnings showed ${Money.formatCents(combined)} of tips across both orders, but not how it was split. ")
            }
            append("In Dasher, open this offer on Earnings and tap “Customer tips”. Tipper reads both amounts off that screen — then saying which one was this customer's is a single tap here, with no typing.")
        },
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onTertiaryContainer,
    )
}

/** A candidate chip's label: its tip amount. */
@Composable
fun candidateLabel(candidate: OfferTipCandidate) {
    Text(Money.formatCents(candidate.amountCents))
}

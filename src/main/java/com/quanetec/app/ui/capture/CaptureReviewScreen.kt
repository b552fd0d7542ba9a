package com.quanetec.app.ui.capture

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quanetec.app.data.ManualMoneyInput
import com.quanetec.app.data.Money
import com.quanetec.app.data.PendingCapture
import com.quanetec.app.data.TipUpdateProposalView
import com.quanetec.app.ui.common.displayCustomerName
import com.quanetec.app.ui.history.centsField
import com.quanetec.app.ui.log.MoneyField
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val reviewTimeFormat = SimpleDateFormat("EEE d MMM, h:mm a", Locale.US)

/** "Review inbox": pending captures, tip-update proposals and reimbursements. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CaptureReviewScreen(onBack: () -> Unit, viewModel: CaptureReviewViewModel = viewModel()) {
    val captures by viewModel.captures.collectAsStateWithLifecycle()
    val options by viewModel.offerTipOptions.collectAsStateWithLifecycle()
    val proposals by viewModel.proposals.collectAsStateWithLifecycle()
    val reimbursements by viewModel.reimbursements.collectAsStateWithLifecycle()
    val notice by viewModel.notice.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    LaunchedEffect(notice) {
        notice?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearNotice()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Review inbox") },
                navigationIcon = { IconButton(onClick = onBack) { BackArrowIcon() } },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (captures.isEmpty() && proposals.isEmpty() && reimbursements.isEmpty()) {
                item { Text("Nothing to review.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            if (captures.isNotEmpty()) item { Heading("Deliveries waiting for a tip") }
            items(captures, key = { "p" + it.id }) { capture ->
                PendingCard(capture, capture.offerGroupId?.let { options[it] }, viewModel)
            }
            if (proposals.isNotEmpty()) item { Heading("Tip updates") }
            items(proposals, key = { "t" + it.id }) { proposal -> ProposalCard(proposal, viewModel) }
            if (reimbursements.isNotEmpty()) item { Heading("Reimbursements") }
            items(reimbursements, key = { "r" + it.row.id }) { row ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${row.row.date} · ${Money.formatCents(row.row.amountCents)}" +
                            if (row.inThisWeek) " · this week" else "",
                        modifier = Modifier.weight(1f),
                    )
                    Text("Confirmed", style = MaterialTheme.typography.labelMedium)
                    Switch(
                        checked = row.row.confirmedAt != null,
                        onCheckedChange = { viewModel.setReimbursementConfirmed(row.row.id, it) },
                    )
                }
            }
        }
    }
}

@Composable
private fun PendingCard(capture: PendingCapture, options: OfferTipOptions?, viewModel: CaptureReviewViewModel) {
    val panel = offerTipPanelFor(capture, options)
    val panelBase = when (panel) {
        is OfferTipPanel.Assign -> panel.basePerLegCents
        is OfferTipPanel.TotalsOnly -> panel.basePerLegCents
        OfferTipPanel.None -> null
    }
    var tip by remember(capture.id) { mutableStateOf(centsField(capture.tipCents)) }
    var base by remember(capture.id) { mutableStateOf(centsField(capture.baseCents ?: panelBase)) }
    var peak by remember(capture.id) { mutableStateOf(centsField(capture.peakCents)) }
    val returnNote = ReturnNote.text(capture)
    val error = listOf(tip, base, peak).firstNotNullOfOrNull { ManualMoneyInput.entryError(it) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(capture.storeLabel, style = MaterialTheme.typography.titleMedium)
            displayCustomerName(capture.customerName)?.let { Text("For $it") }
            Text(capture.displayAddress)
            Text(
                reviewTimeFormat.format(Date(capture.capturedAt)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            returnNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            ReturnNote.payLine(capture)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            OfferTipAssignPanel(
                panel = panel,
                capture = capture,
                // A picked candidate fills the tip field; nothing is saved until Save.
                onPick = { id ->
                    viewModel.assignCandidate(id, capture.id)
                    (panel as? OfferTipPanel.Assign)?.candidates?.find { it.id == id }?.let { tip = centsField(it.amountCents) }
                },
                onUndo = { id -> viewModel.assignCandidate(id, null) },
                onUnknown = { viewModel.confirmWithUnknownTip(capture.id) },
            )
            MoneyField("Tip", tip) { tip = it }
            MoneyField("Base pay", base) { base = it }
            MoneyField("Peak pay", peak) { peak = it }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (returnNote != null) {
                    val save = ReturnNote.save(capture, tip, base, peak)
                    Button(
                        enabled = save != null,
                        onClick = {
                            viewModel.saveReturn(
                                capture.id,
                                ManualMoneyInput.parseToCents(tip),
                                ManualMoneyInput.parseToCents(base),
                                ManualMoneyInput.parseToCents(peak),
                            )
                        },
                    ) { Text(ReturnNote.saveLabel(save)) }
                    if (save == null) Text(ReturnNote.CANNOT_SAVE_YET, style = MaterialTheme.typography.labelSmall)
                } else {
                    Button(
                        enabled = error == null,
                        onClick = {
                            viewModel.save(
                                capture.id,
                                ManualMoneyInput.parseToCents(tip),
                                ManualMoneyInput.parseToCents(base),
                                ManualMoneyInput.parseToCents(peak),
                            )
                        },
                    ) { Text("Save to history") }
                }
                TextButton(onClick = { viewModel.dismiss(capture.id) }) { Text("Dismiss") }
            }
        }
    }
}

@Composable
private fun ProposalCard(proposal: TipUpdateProposalView, viewModel: CaptureReviewViewModel) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                listOfNotNull(proposal.storeName, proposal.displayAddress, displayCustomerName(proposal.customerName))
                    .joinToString(" · "),
                style = MaterialTheme.typography.titleSmall,
            )
            Text(reviewTimeFormat.format(Date(proposal.deliveredAt)), style = MaterialTheme.typography.labelSmall)
            val delta = proposal.deltaCents
            Text(
                "Tip ${Money.formatCents(proposal.recordedCents)} → ${Money.formatCents(proposal.proposedCents)} " +
                    "(${if (delta >= 0) "+" else "−"}${Money.formatCents(kotlin.math.abs(delta))})",
            )
            Row {
                Button(onClick = { viewModel.confirmTipUpdate(proposal.id) }) { Text("Update tip") }
                TextButton(onClick = { viewModel.declineTipUpdate(proposal.id) }) { Text("Keep") }
            }
        }
    }
}

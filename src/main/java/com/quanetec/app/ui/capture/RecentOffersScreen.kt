/*
 * Shows the offers the user has looked at as a list of cards, each with a summary line, the time
 * it was seen and a button that turns an offer alert on or off. The screen reads two flows from
 * the view model: the rows, and an optional notice that becomes a snackbar. A tap on a card's
 * button calls setFlagged with the opposite of that row's flag. The card shows no new state until
 * the view model sends updated rows. When there are no rows, an explanation replaces the list.
 */
package com.quanetec.app.ui.capture

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Warning as OutlinedWarning
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The pattern gives a short weekday, day of month, short month and 12-hour time with AM/PM.
 * Locale.US keeps the names in English whatever the device language.
 */
private val seenFormat = SimpleDateFormat("EEE d MMM, h:mm a", Locale.US)

/**
 * "Recent offers": every offer the user has tapped into, so they can turn on an offer
 * alert for a bad drop-off address after the fact.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecentOffersScreen(onBack: () -> Unit, viewModel: RecentOffersViewModel = viewModel()) {
    // Collection stops while the screen's lifecycle is below STARTED and resumes when it returns,
    // so no rows arrive in the background.
    val rows by viewModel.rows.collectAsStateWithLifecycle()
    val notice by viewModel.notice.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the notice, so each new value restarts the effect and cancels a snackbar still
    // showing. A null notice does nothing.
    LaunchedEffect(notice) {
        notice?.let {
            // showSnackbar suspends until the snackbar is dismissed or times out, so clearNotice
            // runs only after the message has been shown.
            snackbarHostState.showSnackbar(it)
            viewModel.clearNotice()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Recent offers") },
                navigationIcon = { IconButton(onClick = onBack) { BackArrowIcon() } },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        if (rows.isEmpty()) {
            // The Scaffold padding is applied first so the text clears the top bar. The extra 24dp
            // margin then keeps the message off the screen edges.
            Box(Modifier.padding(padding).fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text(
                    "No offers yet.\n\nWhen you tap a house pin on an offer to see where it's going, it's remembered here — so you can turn on an offer alert for a bad drop-off later, even if you declined the order. The last 25 are kept, for up to 30 days.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.padding(padding).fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys must be unique, so a repeated offer id makes LazyColumn throw. Stable keys
                // let a card keep its identity when its flag changes and the rows are re-emitted.
                items(rows, key = { it.offer.id }) { row ->
                    RecentOfferCard(row, onToggleFlag = { viewModel.setFlagged(row, it) })
                }
            }
        }
    }
}

/**
 * Holds no state of its own. Both the tint and the labels come only from row.flagged, so a tap
 * changes nothing visible until the rows update.
 */
@Composable
private fun RecentOfferCard(row: RecentOfferRow, onToggleFlag: (Boolean) -> Unit) {
    Card {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text everything left after the button. Long offer lines then
            // wrap instead of pushing the button off the card.
            Column(Modifier.weight(1f)) {
                Text(
                    RecentOffers.line(
                        row.offer.payCents,
                        row.offer.miles,
                        row.offer.storeName,
                        row.offer.displayAddress,
                    ),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    formatSeenAt(row.offer.seenAt),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Flag/unflag. One tap, no dialog. Tint by state, not action: error-red = an
            // offer alert is on for this address; grey = available.
            val alertTint = if (row.flagged) {
                MaterialTheme.colorScheme.error
            } else {
                // The extra 0.6 alpha dims the grey further, so the off state reads as quieter
                // than ordinary secondary text.
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
            }
            // Tapping toggles the flag to the negation of the row's current state.
            val onToggle = remember(onToggleFlag, row) {
                { onToggleFlag(!row.flagged) }
            }
            TextButton(onClick = onToggle) {
                // The icon is filled when the alert is on and outlined when it is off. The content
                // description gives screen readers both the current state and what a tap will do.
                Icon(
                    imageVector = if (row.flagged) Icons.Filled.Warning else Icons.Outlined.OutlinedWarning,
                    contentDescription = if (row.flagged) "Offer alert for this address is on — tap to turn off" else "Turn on an offer alert for this address",
                    tint = alertTint,
                )
                Spacer(Modifier.size(4.dp))
                // maxLines = 1 keeps the label from wrapping under the icon in a narrow card.
                Text(
                    if (row.flagged) "Offer alert on" else "Offer alert off",
                    color = alertTint, // same tint as the icon
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

// Shared formatter; SimpleDateFormat isn't thread-safe, but recomposition runs on the main thread.
private fun formatSeenAt(epochMs: Long): String = seenFormat.format(Date(epochMs))

/** The back arrow of the capture screens' top bars. */
@Composable
fun BackArrowIcon() {
    // AutoMirrored flips the arrow in right-to-left layouts, so it always points toward the start
    // edge.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}

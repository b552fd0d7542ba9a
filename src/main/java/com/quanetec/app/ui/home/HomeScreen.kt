package com.quanetec.app.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quanetec.app.data.AddressWithStats
import com.quanetec.app.data.Money
import com.quanetec.app.ui.common.LocalUpdateNoticeHeight
import com.quanetec.app.ui.insights.plural

/**
 * "Orders and Addresses": search the address book, open an address's history, switch its offer
 * alert, delete it, or log a delivery by hand.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onLog: () -> Unit,
    onHistory: (Long) -> Unit,
    onMenu: () -> Unit,
    viewModel: HomeViewModel = viewModel(),
) {
    val query by viewModel.query.collectAsStateWithLifecycle()
    val addresses by viewModel.addresses.collectAsStateWithLifecycle()
    val reviewCount by viewModel.reviewCount.collectAsStateWithLifecycle()
    var pendingDelete by remember { mutableStateOf<AddressWithStats?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Orders and Addresses") },
                navigationIcon = {
                    IconButton(onClick = onMenu) {
                        // The review inbox count rides on the menu button, as the drawer holds the inbox.
                        BadgedBox(badge = { if (reviewCount > 0) Badge { Text("$reviewCount") } }) {
                            Icon(Icons.Filled.Menu, contentDescription = "Menu")
                        }
                    }
                },
            )
        },
        floatingActionButton = {
            // Lifted above the update notice, which publishes its height.
            val noticePx = LocalUpdateNoticeHeight.current?.intValue ?: 0
            ExtendedFloatingActionButton(
                onClick = onLog,
                modifier = Modifier.padding(bottom = with(LocalDensity.current) { noticePx.toDp() }),
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                text = { Text("Log delivery") },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = viewModel::onQueryChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Search addresses") },
                    singleLine = true,
                )
            }
            if (addresses.isEmpty()) {
                item {
                    Text(
                        if (query.isBlank()) "No addresses yet. Log a delivery to start." else "No address matches.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            items(addresses, key = { it.id }) { address ->
                AddressRow(
                    address = address,
                    onOpen = { onHistory(address.id) },
                    onWarn = { viewModel.setWarnOnOffer(address.id, it) },
                    onDelete = { pendingDelete = address },
                )
            }
        }
    }

    pendingDelete?.let { address ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Delete this address?") },
            text = { Text("${address.displayAddress} and its ${address.deliveries} ${plural(address.deliveries, "delivery", "deliveries")} will be removed. This can't be undone.") },
            confirmButton = {
                TextButton(onClick = { viewModel.deleteAddress(address.id); pendingDelete = null }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun AddressRow(
    address: AddressWithStats,
    onOpen: () -> Unit,
    onWarn: (Boolean) -> Unit,
    onDelete: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Column(Modifier.padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 4.dp)) {
            Text(address.displayAddress, style = MaterialTheme.typography.titleMedium)
            Text(
                listOfNotNull(
                    "${address.deliveries} ${plural(address.deliveries, "delivery", "deliveries")}",
                    address.tipRate?.let { "tipped ${Math.round(it * 100)}%" },
                    address.averageTipCents?.let { "avg ${Money.formatCents(it)}" },
                    address.lastStore,
                ).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            listOfNotNull(address.tags, address.note).filter { it.isNotBlank() }.forEach {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .toggleable(value = address.warnOnOffer, role = Role.Switch, onValueChange = onWarn),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("Offer alert", style = MaterialTheme.typography.labelLarge)
                    Switch(checked = address.warnOnOffer, onCheckedChange = null)
                }
                IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = "Delete address") }
            }
        }
    }
}
